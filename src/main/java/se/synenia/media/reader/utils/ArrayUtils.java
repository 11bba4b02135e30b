/*
 * Static collection helpers modelled on JavaScript array functions, driven by small callback
 * interfaces for converting, testing, reducing and visiting elements. Each helper walks its input
 * once in iteration order. Most return a new ArrayList and leave the input untouched. removeAll is
 * the exception: it deletes matching elements from the collection in place.
 */
package se.synenia.media.reader.utils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ArrayUtils {

    public interface Converter<X, Y> {
        Y convert(X from);
    }

    public interface Predicate<T> {
        boolean test(T value);
    }

    public interface Reducer<X, Y> {
        Y reduce(X value, Y accumulated);
    }

    /**
     * Converts an array-like to another.
     */
    public static <X, Y> List<Y> convert(Collection<X> from, Converter<X, Y> converter) {
        List<Y> list = new ArrayList<>();

        for (X value : from) {
            list.add(converter.convert(value));
        }

        return list;
    }

    /**
     * Converts an array to another.
     */
    @SuppressWarnings("unchecked")
    public static <X, Y> Y[] convert(X[] array, Class<Y> clazz, Converter converter) {
        // Array.newInstance is needed because a generic array cannot be created directly. clazz
        // fixes the runtime element type, so a converter result of another type fails with
        // ArrayStoreException when stored.
        Y[] output = (Y[]) Array.newInstance(clazz, array.length);

        for (int i = 0; i < array.length; i++) {
            output[i] = (Y)converter.convert(array[i]);
        }

        return output;
    }

    /**
     * Returns how many items there are in a collection that satisfies a predicate.
     */
    public static <T> int count(Collection<T> collection, Predicate<T> predicate) {
        int count = 0;

        for (T item : collection) {
            if (predicate.test(item)) {
                ++count;
            }
        }

        return count;
    }

    /**
     * The callback runs only for elements that pass the predicate, in iteration order.
     */
    public static <T> void forEach(Collection<T> collection, Predicate<T> predicate, ArrayUtils.Callback<T> callback) {
        for (T value : collection) {
            if (predicate.test(value)) {
                callback.run(value);
            }
        }
    }

    /**
     * Returns all elements of a collection that satisfy a predicate.
     * Similar to Javascript's array.filter().
     */
    public static <T> List<T> getAll(Collection<T> collection, Predicate<T> predicate) {
        List<T> output = new ArrayList<T>();

        for (T value : collection) {
            if (predicate.test(value)) {
                output.add(value);
            }
        }

        return output;
    }

    /**
     * Returns all unique elements of a collection that satisfy a predicate.
     * Similar to Javascript's array.filter().
     */
    public static <T> List<T> getAllUnique(Collection<T> collection, Predicate<T> predicate) {
        List<T> output = new ArrayList<T>();

        for (T value : collection) {
            // contains uses equals and scans the output, so the first equal occurrence is kept.
            // Example: [a, b, a] with all passing gives [a, b]. Cost grows quadratically with the
            // number of matches.
            if (predicate.test(value) && !output.contains(value)) {
                output.add(value);
            }
        }

        return output;
    }

    /**
     * Gives the position of the first match in iteration order, or -1 when nothing matches. For
     * unordered collections the index depends on that order.
     */
    public static <T> int indexOf(Collection<T> collection, Predicate<T> predicate) {
        int index = 0;

        for (T value : collection) {
            if (predicate.test(value)) {
                return index;
            }

            index++;
        }

        return -1;
    }


    /**
     * Math::max takes ints, so each boxed element is unboxed, and a null element throws
     * NullPointerException.
     */
    private static final Reducer<Integer, Integer> maxInt = Math::max;

    /**
     * Seeding with Integer.MIN_VALUE makes an empty array return Integer.MIN_VALUE. Example: {3,
     * 7, 2} goes MIN→3→7→7.
     */
    public static int max(Integer[] array) {
        return reduce(array, Integer.MIN_VALUE, maxInt);
    }

    public interface Callback<T> {
        void run(T value);
    }

    /**
     * Similar to Javascript's array.reduce().
     */
    public static <X, Y> Y reduce(Collection<X> collection, Y accumulated, Reducer<X, Y> reducer) {
        // The reducer gets the element first and the accumulator second. An empty collection
        // returns the seed unchanged.
        for (X value : collection) {
            accumulated = reducer.reduce(value, accumulated);
        }

        return accumulated;
    }

    /**
     * Similar to Javascript's array.reduce().
     */
    public static <X, Y> Y reduce(X[] array, Y accumulated, Reducer<X, Y> reducer) {
        for (X value : array) {
            accumulated = reducer.reduce(value, accumulated);
        }

        return accumulated;
    }

    /**
     * Removes all elements of a collection that satisfy a predicate.
     */
    public static <T> void removeAll(Collection<T> collection, Predicate<T> predicate) {
        // Removing through the iterator avoids ConcurrentModificationException during traversal.
        // The collection must support iterator removal.
        Iterator<T> iterator = collection.iterator();
        while (iterator.hasNext()) {
            T value = iterator.next();

            if (predicate.test(value)) {
                iterator.remove();
            }
        }
    }

    /**
     * Returns all elements of a collection that satisfy a predicate.
     * Similar to Javascript's array.filter().
     */
    public static <T> List<T> select(Collection<T> collection, Predicate<T> predicate) {
        // Produces the same result as getAll.
        List<T> output = new ArrayList<T>();

        for (T value : collection) {
            if (predicate.test(value)) {
                output.add(value);
            }
        }

        return output;
    }

}
