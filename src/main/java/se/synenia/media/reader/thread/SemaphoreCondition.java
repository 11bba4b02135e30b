/*
 * Pairs a counting semaphore with a lock so a thread holding the lock can block for a permit
 * without keeping others out, much like a condition variable. acquire assumes the caller holds the
 * lock exactly once: it unlocks, waits uninterruptibly, then relocks.
 */
package se.synenia.media.reader.thread;

import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

public class SemaphoreCondition {

    private final ReentrantLock mLock;
    private final Semaphore mSemaphore;


    public SemaphoreCondition(int initialPermits) {
        mLock = new ReentrantLock();
        mSemaphore = new Semaphore(initialPermits);
    }


    public SemaphoreCondition(ReentrantLock lock, int initialPermits) {
        mLock = lock;
        mSemaphore = new Semaphore(initialPermits);
    }


    public void acquire() {
        // Throws IllegalMonitorStateException if the calling thread does not hold the lock; with a
        // reentrant hold count above one, the lock stays held while blocked.
        mLock.unlock();
        mSemaphore.acquireUninterruptibly();
        mLock.lock();
    }


    public int availablePermits() {
        return mSemaphore.availablePermits();
    }


    public int drainPermits() {
        return mSemaphore.drainPermits();
    }


    public void release() {
        mSemaphore.release();
    }


    public boolean tryAcquire() {
        return mSemaphore.tryAcquire();
    }


    public boolean tryAcquire(int permits) {
        return mSemaphore.tryAcquire(permits);
    }

}
