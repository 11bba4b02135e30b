/*
 * Blocking queue of Message items drained by one consumer that calls getNext in a loop. Producers
 * add under a shared ReentrantLock, and the mMessageCount semaphore counts queued messages so
 * getNext blocks while the queue is empty. mNotRunning holds a permit only while the consumer sits
 * between messages, which lets clear and the filtering methods wait for the message in progress to
 * finish. Both semaphores wrap the same lock and release it while blocking. A null list means
 * dummy mode, in which every operation does nothing or reports empty.
 */
package se.synenia.media.reader.thread;

import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class MessageQueue {

    private static final String TAG = "MessageQueue";

    /**
     * Invariant: mMessageCount permits equal the list size; each add releases one and each removal
     * drains or takes permits.
     */
    private List<Message> mMessageList = new LinkedList<Message>();
    private ReentrantLock mLock = new ReentrantLock();
    /**
     * Shares mLock so a thread blocked on it gives up the queue lock while waiting.
     */
    private SemaphoreCondition mMessageCount = new SemaphoreCondition(mLock, 0);
    /**
     * Starts at 1, meaning idle before the first getNext; getNext releases it to mark ready and
     * drains it to mark running.
     */
    private SemaphoreCondition mNotRunning = new SemaphoreCondition(mLock, 1);
    private String mName;
    /**
     * Null means duplicates are allowed and canAdd always accepts.
     */
    private final MessageComparator mMessageComparator;


    public MessageQueue(String name) {
        mName = name;
        mMessageComparator = null;
    }


    public MessageQueue(String name, MessageComparator messageComparator) {
        mName = name;
        mMessageComparator = messageComparator;
    }


    /**
     * Callers already hold the lock; ReentrantLock lets this lock again. The duplicate scan is
     * linear in the queue length.
     */
    private boolean canAdd(Message item) {

        if (null == mMessageComparator) {
            return true;
        }

        try {
            lock();

            if (null == mMessageList) {
                return false;
            }

            for (Message message : mMessageList) {
                if (mMessageComparator.equal(item, message)) {
                    return false;
                }
            }
            return true;
        } finally {
            unlock();
        }
    }


    /**
     * Rebuilds the list with the messages the filter accepts; rejected ones are reported through
     * the callback while the lock is still held.
     */
    private void filterMessageQueue(
            boolean wait,
            MessageFilter filter,
            MessageCallback messageCallback) {

        try {

            lock();

            if (null == mMessageList) {
                return;
            }

            // Create an entirely new list here instead of removing
            // one item at a time.
            LinkedList<Message> newMessageList = new LinkedList<Message>();

            for (Message message : mMessageList) {
                if (filter.accept(message)) {
                    newMessageList.addLast(message);
                } else {
                    // Notify the message here instead of after the list is
                    // reassembled.
                    messageCallback.onMessageRemoved(message);
                }
            }

            mMessageList.clear();
            // Drained here and re-released below for the kept messages, so the count matches the
            // new list. Example: 5 queued, 3 accepted gives drain 5, release 3.
            mMessageCount.drainPermits();
            int keptCount = newMessageList.size();
            mMessageList = newMessageList;

            // The acquire releases the queue lock until the consumer calls getNext again. Count
            // permits are re-released only after the wait, so a consumer reaching getNext
            // meanwhile blocks on the count rather than taking a message.
            if (wait) {
                // Wait until the consumer is no longer processing a message.
                mNotRunning.acquire();
                // Gives the permit back so the consumer's drain in getNext still sees the ready
                // state.
                mNotRunning.release();
            }

            for (int i = keptCount; i > 0; --i) {
                mMessageCount.release();
            }

            mMessageList = newMessageList;

        } finally {
            unlock();
        }
    }


    /**
     * Returns true if the item was added.
     */
    public boolean addFirst(Message item) {

        try {
            lock();

            // Returns false in dummy mode and when the comparator finds a duplicate.
            if (null == mMessageList) {
                return false;
            }
            if (!canAdd(item)) {
                return false;
            }

            // Inserting at the head makes this the next message getNext returns.
            mMessageList.add(0, item);
            mMessageCount.release();
        } finally {
            unlock();
        }
        return true;
    }


    /**
     * Unlike addFirst, a dropped message (dummy mode or duplicate) gives no signal to the caller.
     */
    public void addLast(Message item) {

        try {
            lock();

            if (null == mMessageList) {
                return;
            }
            if (canAdd(item)) {
                mMessageList.add(item);
                mMessageCount.release();
            }
        } finally {
            unlock();
        }
    }


    public void clear(boolean completeRunning, MessageCallback messageCallback) {

        try {
            lock();
            if (null == mMessageList) {
                return;
            }
            // Every queued message is reported before the list is emptied.
            for (Message message : mMessageList) {
                messageCallback.onMessageRemoved(message);
            }
            mMessageList.clear();
            mMessageCount.drainPermits();

            // With completeRunning, returns only once the consumer has finished its current
            // message and reached getNext again.
            if (completeRunning) {
                // Wait until the consumer is no longer processing a message.
                mNotRunning.acquire();
                mNotRunning.release();
            }

        } finally {
            unlock();
        }
    }


    public boolean contains(MessageFilter messageFilter) {

        try {
            lock();
            if (null == mMessageList) {
                return false;
            }
            for (Message message : mMessageList) {
                if (messageFilter.accept(message)) {
                    return true;
                }
            }
            return false;
        } finally {
            unlock();
        }
    }


    /**
     * The filter's return value is ignored; it only serves to visit each queued message under the
     * lock.
     */
    public void debugIterate(MessageFilter messageFilter) {

        try {
            lock();
            if (null == mMessageList) {
                return;
            }
            for (Message message : mMessageList) {
                messageFilter.accept(message);
            }
        } finally {
            unlock();
        }
    }


    /**
     * If messages are put in the queue while in dummy mode
     * it is as if they were blackholed.
     */
    public void enteryDummyMode() {

        try {
            lock();
            // One-way within this class: no method here assigns a list again once it is null,
            // since every method returns early on null.
            mMessageList = null;
        } finally {
            unlock();
        }
    }


    // Returns the list without locking.
    public List<Message> getList() {
        // Callers can bracket this with lock and unlock to read the list consistently.
        return mMessageList;
    }


    public String getName() {
        return mName;
    }


    /**
     * Returns the next Message from the queue to process.
     * NOTE: the state changes to "running" until the next call to this method.
     */
    public Message getNext() {

        try {
            lock();
            if (null == mMessageList) {
                return null;
            }

            // release that we are ready to process
            mNotRunning.release();

            do {
                // blocks until something enqueued! (also
                // unlocks while blocked and relocks when raised)
                mMessageCount.acquire();
                if (mMessageList.isEmpty()) {
                    Log.w(TAG, "Message queue out of synch. Acquried empty message list.");
                }
            } while (mMessageList.isEmpty());

            // Takes the head, so messages from addFirst or prioritize come out first.
            Message item = mMessageList.remove(0);

            // mark as running again; the item is only returned if we were marked ready
            int permits = mNotRunning.drainPermits();
            if (0 < permits) {
                return item;
            }

            return null;
        } finally {
            unlock();
        }
    }


    public boolean isEmpty() {
        try {
            lock();
            // Dummy mode counts as empty.
            return null == mMessageList || mMessageList.isEmpty();
        } finally {
            unlock();
        }
    }


    public boolean isInDummyMode() {
        try {
            lock();
            return null == mMessageList;
        } finally {
            unlock();
        }
    }


    // Do not allow any more than what we know is of the passed type!
    // Suggestion: check if the queue is in dummy mode (in order not to trigger
    // unneccesary callbacks); if it is not, call this method possibly also with
    // waiting for completion.
    public void keepAllByType(final Class messageType, boolean completeRunning, MessageCallback messageCallback) {
        // Keeps only messages whose class equals messageType exactly; subclasses are removed and
        // reported.
        filterMessageQueue(
                completeRunning,
                message -> messageType.equals(message.getClass()),
                messageCallback);
    }


    /**
     * Public so callers can group several calls atomically; the lock is reentrant, so the queue's
     * own methods still work inside such a group.
     */
    public void lock() {
        mLock.lock();
    }


    /**
     * Moves matching messages to the front while keeping the relative order within each group.
     * Example: [A1, B1, A2] with a filter for A gives [A1, A2, B1]. The size is unchanged, so the
     * count needs no adjustment.
     */
    public void prioritize(MessageFilter messageFilter) {

        try {
            lock();

            if (null == mMessageList) {
                return;
            }

            List<Message> messages = new LinkedList<Message>();
            List<Message> otherMessages = new LinkedList<Message>();

            for (Message message : mMessageList) {
                if (messageFilter.accept(message)) {
                    messages.add(message);
                } else {
                    otherMessages.add(message);
                }
            }

            messages.addAll(otherMessages);
            mMessageList = messages;

        } finally {
            unlock();
        }
    }


    public void remove(Message m) {

        try {
            lock();
            if (null == mMessageList) {
                return;
            }
            // List.remove drops only the first equal element; tryAcquire takes the one permit that
            // message added.
            if (mMessageList.remove(m)) {
                mMessageCount.tryAcquire();
            }
        } finally {
            unlock();
        }
    }


    public void remove(final MessageFilter messageFilter, MessageCallback messageCallback) {
        // Inverts the filter because filterMessageQueue keeps accepted messages; matches are
        // removed and reported, and the call never waits for the consumer.
        filterMessageQueue(
                false,
                message -> !messageFilter.accept(message),
                messageCallback);
    }


    public void removeAllByType(final Class messageType, boolean completeRunning, MessageCallback messageCallback) {
        filterMessageQueue(
                completeRunning,
                message -> !messageType.equals(message.getClass()),
                messageCallback);
    }


    public int size() {

        try {
            lock();
            // Dummy mode reports 0.
            return null == mMessageList ? 0 : mMessageList.size();
        } finally {
            unlock();
        }
    }


    public void unlock() {
        mLock.unlock();
    }


    public interface MessageCallback {

        void onMessageRemoved(Message message);

    }


    public interface MessageComparator {

        /**
         * canAdd passes the message being added as order and each queued message as candidate;
         * true rejects the add.
         */
        boolean equal(Message order, Message candidate);

    }


    public interface MessageFilter {

        boolean accept(Message message);

    }

}
