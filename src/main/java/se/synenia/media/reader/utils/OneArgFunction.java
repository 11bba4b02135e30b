package se.synenia.media.reader.utils;

/**
 * Callback taking one argument.
 */
public interface OneArgFunction<T> {
    /**
     * Called with the single argument; no value is returned.
     */
    void apply(T arg);
}
