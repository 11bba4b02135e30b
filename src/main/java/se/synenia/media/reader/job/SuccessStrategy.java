package se.synenia.media.reader.job;

/**
 * Callback that receives the result when an operation succeeds.
 */
public interface SuccessStrategy<T> {
    /**
     * Called with the result the operation produced, of type T.
     */
    void invoke(T result);
}
