package se.synenia.media.reader.thread;

/**
 * Selects jobs queued on a WorkerThread.
 */
public interface JobFilter {
    /**
     * True when the job is to be selected.
     */
    boolean accept(Runnable job);
}
