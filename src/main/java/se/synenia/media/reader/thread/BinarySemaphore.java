package se.synenia.media.reader.thread;

/**
 * Semaphore with at most one permit: releasing an already released semaphore has no effect.
 */
public class BinarySemaphore {
    private boolean released;

    public BinarySemaphore(boolean released) {
        this.released = released;
    }

    /**
     * Blocks until the semaphore is released, then takes the permit.
     */
    public synchronized void acquire() throws InterruptedException {
        // Loops because wait() can wake spuriously, and another waiter may take the permit first.
        while (!released) {
            wait();
        }
        released = false;
    }

    public synchronized void release() {
        released = true;
        // Wakes every waiter, but only one takes the permit; the rest see released false and wait
        // again.
        notifyAll();
    }
}
