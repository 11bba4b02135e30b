package se.synenia.media.reader.thread;

/**
 * Decides whether two jobs on a WorkerThread count as the same job, so a duplicate is not queued.
 */
public interface JobComparator {
    /**
     * True when the two jobs count as the same job.
     */
    boolean equals(Runnable job1, Runnable job2);
}
