package se.synenia.media.reader.thread;

/**
 * A unit of work that can be run, asked to stop, and asked afterwards whether it succeeded.
 */
public interface Task extends Runnable {
    /**
     * Meant to be asked after run() has finished.
     */
    boolean completedSuccessfully();

    /**
     * Asks a running task to stop as soon as it can.
     */
    void stop();
}
