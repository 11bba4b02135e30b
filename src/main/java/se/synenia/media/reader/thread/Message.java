package se.synenia.media.reader.thread;

/**
 * A message on a MessageQueue. The consumer calls signalDone() once it has handled the message;
 * a synchronous message makes synch() wait for that.
 */
public class Message {
    public final int mType;
    private final boolean mSynchronous;
    /**
     * Guarded by this object's lock and set only by signalDone().
     */
    private boolean mDone = false;

    public Message(int type) {
        this(type, false);
    }

    public Message(int type, boolean synchronous) {
        mType = type;
        mSynchronous = synchronous;
    }

    public synchronized void signalDone() {
        mDone = true;
        notifyAll();
    }

    /**
     * For a synchronous message, blocks until signalDone() has been called; returns at once
     * otherwise, or when the waiting thread is interrupted.
     */
    public synchronized void synch() {
        if (!mSynchronous) {
            return;
        }
        try {
            // Loops so that a spurious wakeup does not end the wait before signalDone().
            while (!mDone) {
                wait();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it. synch() then returns
            // before the message is done.
            Thread.currentThread().interrupt();
        }
    }
}
