/*
 * Keeps process-wide singleton-like objects in static maps that outlive any one Context. Objects
 * are found either by the Context's runtime class plus a key class, or by an arbitrary key object.
 * The ensure methods look an entry up and, if it is absent, create one with the class's
 * no-argument constructor and store it. Every method is static synchronized, so they all share a
 * single class-level lock.
 */
package se.synenia.media.reader.utils;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class PersistentDataCache {

    public interface Destructable {
        public void onDestruct();
    }

    private static final String TAG = PersistentDataCache.class.getSimpleName();

    /**
     * Outer key is context.getClass(), so all instances of the same Activity class share one inner
     * map.
     */
    private static HashMap<Class, HashMap<Class, Object>> sCache = new HashMap<>();
    private static HashMap<Object, Object> sMemberlikeCache = new HashMap<>();

    public static synchronized <T> T ensure(Context context, Class<T> cls) {
        return ensure(context, cls, cls);
    }

    public static synchronized <T> T ensure(Context context, Class key, Class<T> cls) {
        Object ret = get(context, key);

        if (ret == null) {
            try {
                // If construction fails, the error is only logged and the method returns null; a
                // later call tries again.
                ret = cls.newInstance();
                put(context, key, ret);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        // Throws ClassCastException if key already maps to an object that is not a cls instance.
        return cls.cast(ret);
    }

    /**
     * Same lazy creation as ensure, but keyed by any object using its equals/hashCode and
     * independent of any Context.
     */
    public static synchronized <T> T ensureMember(Object key, Class<T> cls) {
        Object ret = sMemberlikeCache.get(key);

        if (ret == null) {
            try {
                ret = cls.newInstance();
                sMemberlikeCache.put(key, ret);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        return cls.cast(ret);
    }

    public static synchronized Object get(Context context, Class cls) {
        HashMap<Class, Object> container = sCache.get(context.getClass());
        if (container == null) {
            return null;
        }

        return container.get(cls);
    }

    public static synchronized Object getMember(Object key) {
        return sMemberlikeCache.get(key);
    }

    public static synchronized void put(Context context, Class key, Object obj) {

        HashMap<Class, Object> container = sCache.get(context.getClass());
        if (container == null) {
            container = new HashMap<>();
            sCache.put(context.getClass(), container);
        }

        Object old = container.get(key);
        // The replaced value is notified before being dropped, even when obj is the same instance.
        if (old instanceof Destructable) {
            ((Destructable) old).onDestruct();
        }

        container.put(key, obj);
    }

    public static synchronized void putMember(Object key, Object value) {
        sMemberlikeCache.put(key, value);
    }

    public static synchronized void removeMember(Object key) {
        sMemberlikeCache.remove(key);
    }
}
