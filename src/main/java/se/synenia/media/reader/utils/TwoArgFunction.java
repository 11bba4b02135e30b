package se.synenia.media.reader.utils;

/**
 * Callback taking two arguments.
 */
public interface TwoArgFunction<A, B> {
    /**
     * Called with both arguments; no value is returned.
     */
    void apply(A arg1, B arg2);
}
