package se.synenia.media.reader.thread;

/**
 * Handle to a dispatched task: reports its state and lets the caller cancel it.
 */
public interface TaskHandler {
    /**
     * Asks for the dispatched task to be cancelled.
     */
    void cancel();

    boolean isCancelled();

    boolean isDone();

    boolean isInQueue();

    boolean isRunning();
}
