/*
 * Runs Runnable jobs one at a time on one dedicated thread, taking them from a MessageQueue that
 * other threads fill. Callers wrap each job in a ThreadMessage with addLast, and from other
 * threads they then call synch on it, which pairs with the signalDone that processNextMessage
 * issues when it finishes that message. The loop in run calls init first, then pulls messages and
 * passes each through onMsg until a stop message arrives. The queue lock guards reads and the
 * clearing of mCurrentMessage, so getCurrentJob, containsJob and the duplicate check in addLast
 * see a consistent current job. startThread must come before use, and stopThread ends the loop and
 * waits for run to finish.
 */
package se.synenia.media.reader.thread;

import android.util.Log;

import java.util.List;
import java.util.concurrent.Semaphore;

public abstract class WorkerThread implements Runnable {
    /**
     * Type codes for messages: onMsg runs types 1 and 2, and processNextMessage treats type 0 as
     * the signal to stop, which stopThread posts.
     */
    public static final int MSG_RUNNABLE = 1;
    public static final int MSG_RUNNABLE_INTERRUPT = 2;
    private static final int MSG_STOP_THREAD = 0;

    /**
     * The normal job message. The comparator-based equality, JobMessageFilter, getCurrentJob and
     * the removal listeners only look at this kind of message.
     */
    public static class ThreadMessage extends Message {
        public final Runnable mRunnable;
        public ThreadMessage(Runnable run, boolean prio) {
            super(MSG_RUNNABLE, prio);
            mRunnable = run;
        }
    }

    /**
     * onMsg runs this message's Runnable the same way as a ThreadMessage, but filters, the
     * comparator check and job-removed listeners ignore it.
     */
    public static class MessageInterrupt extends Message {
        public final Runnable mRunnable;
        public MessageInterrupt(Runnable run, boolean prio) {
            super(MSG_RUNNABLE_INTERRUPT, prio);
            mRunnable = run;
        }
    }

    /**
     * Adapts a JobFilter to queue messages. Any message that is not a ThreadMessage fails, and so
     * does null, because instanceof is false for null, so containsJob can pass an empty current
     * message here.
     */
    public static class JobMessageFilter implements MessageQueue.MessageFilter {
        private final JobFilter mJobFilter;

        public JobMessageFilter(JobFilter jobFilter) {
            mJobFilter = jobFilter;
        }

        public boolean accept(Message msg) {
            if (!(msg instanceof ThreadMessage)) {
                return false;
            }

            ThreadMessage threadMsg = (ThreadMessage)msg;
            return mJobFilter.accept(threadMsg.mRunnable);
        }
    };

    private static final String TAG = WorkerThread.class.getSimpleName();

    private String mName;
    private final Thread mThread;
    private final MessageQueue mMessageQueue;
    /**
     * Set from getNext in processNextMessage and cleared to null under the queue lock once
     * handling ends; readers take the same lock.
     */
    private Message mCurrentMessage = null;
    /**
     * Starts with zero permits, so startThread blocks until run releases it after init.
     */
    private final Semaphore mStartSemaphore = new Semaphore(0);
    /**
     * Starts with zero permits; only the finally block of run releases it, and stopThread waits on
     * it.
     */
    private final Semaphore mRunSemaphore = new Semaphore(0);
    private boolean mStopped = false;
    /**
     * True only while the worker is waiting inside getNext.
     */
    private boolean mIdle = false;
    private final JobComparator mJobComparator;

    public WorkerThread(String name) {
        mName = name;

        mThread = new Thread(this, "||" + mName);

        mMessageQueue = new MessageQueue(mName);

        // Reference identity, so addLast skips only the exact Runnable object that is running now.
        mJobComparator = new JobComparator() {
            public boolean equals(Runnable job1, Runnable job2) {
                return job1 == job2;
            }
        };
    }

    public WorkerThread(String name, JobComparator jobComparator) {
        mName = name;

        mThread = new Thread(this, "||" + mName);

        mJobComparator = jobComparator;

        // Gives the queue an equality where two ThreadMessages match when the comparator matches
        // their Runnables, and any other pair matches only when it is the same object.
        mMessageQueue = new MessageQueue(mName,
            (msg1, msg2) -> {
                if ((msg1 instanceof ThreadMessage) && (msg2 instanceof ThreadMessage )) {
                    ThreadMessage tmsg1 = (ThreadMessage)msg1;
                    ThreadMessage tmsg2 = (ThreadMessage)msg2;
                    return mJobComparator.equals(tmsg1.mRunnable, tmsg2.mRunnable);
                }
                return msg1 == msg2;
            }
        );
    }

    public void addLast(Runnable jobMsg) {
        addLast(jobMsg, false);
    }

    /**
     * The duplicate check is made under the queue lock against the running job only. The message
     * is built and queued after the lock is released.
     */
    public void addLast(Runnable run, boolean prio) {
        try {
            mMessageQueue.lock();

            // Do not add the runnable if the message currently being processed is the same runnable
            if (mCurrentMessage instanceof ThreadMessage) {
                ThreadMessage current = (ThreadMessage)mCurrentMessage;
                if (mJobComparator.equals(run, current.mRunnable)) {
                    return;
                }
            }
        } finally {
            mMessageQueue.unlock();
        }

        Message msg = new ThreadMessage(run, prio);

        mMessageQueue.addLast(msg);

        // If called from a different thread we can wait for a response to indicate that the
        // message is handled
        if (Thread.currentThread() != mThread) {
            // On the worker thread this waiting step is skipped, because only that thread can
            // process the message and signal it done.
            msg.synch();
        }
    }

    /**
     * Adds the jobs in list order with default priority, holding the queue lock across the loop;
     * an empty list adds nothing. From another thread, each addLast call waits for its own job.
     */
    public void addLast(List<Runnable> jobs) {
        try
        {
            mMessageQueue.lock();

            for (Runnable run : jobs) {
                addLast(run);
            }
        } finally {
            mMessageQueue.unlock();
        }
    }

    /**
     * Clear the message queue and wait for confirmation that it has completed if called from
     * another thread
     */
    public void clearMessageQueue() {
        // On the worker thread the flag passed is false, because the worker cannot confirm the
        // clear while it is still inside this call.
        if (Thread.currentThread() == mThread) {
            mMessageQueue.clear(false, new MessageQueue.MessageCallback() {
                public void onMessageRemoved(Message msg) {
                }
            });
        } else {
            mMessageQueue.clear(true, new MessageQueue.MessageCallback() {
                public void onMessageRemoved(Message msg) {
                }
            });
        }
    }

    /**
     * Clear the message queue and wait for confirmation that it has completed if called from
     * another thread
     */
    public void clearMessageQueue(final OnJobRemovedListener listener) {
        // Only removed ThreadMessages reach the listener; other message types are dropped without
        // notice.
        if (Thread.currentThread() == mThread) {
            mMessageQueue.clear(false, new MessageQueue.MessageCallback() {
                public void onMessageRemoved(Message msg) {
                    if (msg instanceof ThreadMessage) {
                        ThreadMessage jobMsg = (ThreadMessage)msg;
                        listener.onJobRemoved(jobMsg.mRunnable);
                    }
                }
            });
        } else {
            mMessageQueue.clear(true, new MessageQueue.MessageCallback() {
                public void onMessageRemoved(Message msg) {
                    if (msg instanceof ThreadMessage) {
                        ThreadMessage jobMsg = (ThreadMessage)msg;
                        listener.onJobRemoved(jobMsg.mRunnable);
                    }
                }
            });
        }
    }

    /**
     * Checks if the current job of the message queue, or any of the messages in the queue matches
     * the provided filter
     * @param filter the filter to apply to the messages
     * @return True if any message matches
     */
    public boolean containsJob(JobFilter filter)
    {
        // Checks the running job first. A null current message fails the filter, so an idle worker
        // answers only from the queue.
        try
        {
            mMessageQueue.lock();

            JobMessageFilter jobFilter = new JobMessageFilter(filter);

            if (jobFilter.accept(mCurrentMessage)) {
                return true;
            }

            return mMessageQueue.contains(jobFilter);
        } finally {
            mMessageQueue.unlock();
        }
    }

    public void debugIterateMessageQueue(final MessageQueue.MessageFilter filter) {
        mMessageQueue.debugIterate(filter);
    }

    /**
     * Runs on the worker thread after mRunSemaphore is released, so stopThread can return before
     * finit completes.
     */
    public abstract void finit();

    public Runnable getCurrentJob() {
        try {
            mMessageQueue.lock();

            if (mCurrentMessage instanceof ThreadMessage) {
                return ((ThreadMessage) mCurrentMessage).mRunnable;
            }

            return null;

        } finally {
            mMessageQueue.unlock();
        }
    }

    public int getQueueSize() {
        return mMessageQueue.size();
    }

    public String getThreadName() {
        return mThread.getName();
    }

    /**
     * Runs on the worker thread before any message is handled; startThread waits until it returns
     * or throws.
     */
    public abstract void init();

    public void interrupt() {
        mThread.interrupt();
    }

    public boolean isCurrent() {
        return Thread.currentThread() == mThread;
    }

    public boolean isIdle() {
        return mIdle;
    }

    public boolean isStopped() {
        return mStopped;
    }

    public void lowPriority() {
        mThread.setPriority(Thread.MIN_PRIORITY);
    }

    /**
     * Runnables of type 1 or 2 are run and any other type is ignored. An Exception from the job is
     * logged and swallowed so the loop keeps going, but Errors still propagate.
     */
    public void onMsg(Message msg) {
        Runnable run;
        try {
            switch (msg.mType) {
            case MSG_RUNNABLE:
                run = ((ThreadMessage)msg).mRunnable;
                break;
            case MSG_RUNNABLE_INTERRUPT:
                run = ((MessageInterrupt)msg).mRunnable;
                break;
            default:
                return;
            }

            run.run();
        } catch (Exception e) {
            Log.e("SyneniaReader", "WorkerThread(" + mName + ").onMsg(" + msg.mType + ") exception: ");
            Log.e("SyneniaReader", Log.getStackTraceString(e));
        }
    }

    public void prioritize(JobFilter filter) {
        mMessageQueue.prioritize(new JobMessageFilter(filter));
    }

    /**
     * Returns false only for the stop message and true otherwise, including after a null from
     * getNext or a caught exception. The thread name shows the state: the "||" prefix while
     * waiting and ">>" while working.
     */
    public boolean processNextMessage() {
        try {
            mThread.setName("||" + mName);
            mIdle = true;
            mCurrentMessage = mMessageQueue.getNext();
            mIdle = false;
            mThread.setName(">>" + mName);
            if (mCurrentMessage == null) {
                return true;
            } else if (mCurrentMessage.mType == MSG_STOP_THREAD) {
                Log.i(TAG, "WorkerThread " + mThread.getName() + ": STOPPING THREAD!");
                mStopped = true;
                return false;
            }
            onMsg(mCurrentMessage);

            return true;
        } catch (Exception e) {
            // A null exception message is turned into "" so that the log shows "<No message>" in
            // its place.
            String errMsg = e.getMessage();
            if (errMsg == null) {
                errMsg = "";
            }
            Log.e(TAG, "WorkerThread " + mThread.getName() + ": " + (errMsg.isEmpty() ? "<No message>" : errMsg));
            Log.e(TAG, Log.getStackTraceString(e));
        } finally {
            // The message is saved before the field is cleared so that signalDone still reaches
            // it, including the stop message and messages whose processing failed.
            Message done = mCurrentMessage;
            mMessageQueue.lock();
            try {
                mCurrentMessage = null;
            } finally {
                mMessageQueue.unlock();
            }
            if (done != null) {
                done.signalDone();
            }
        }

        return true;
    }

    /**
     * Only matching ThreadMessages are removed from the queue and reported to the listener; the
     * running job is not affected.
     */
    public void remove(final JobFilter filter, final OnJobRemovedListener listener) {
        mMessageQueue.remove(new JobMessageFilter(filter), new MessageQueue.MessageCallback() {
            public void onMessageRemoved(Message msg) {
                if (msg instanceof ThreadMessage) {
                    ThreadMessage create = (ThreadMessage)msg;
                    listener.onJobRemoved(create.mRunnable);
                }
            }
        });
    }

    /**
     * mStartSemaphore is released once init() returns or throws, so startThread() does not
     * stay blocked.
     */
    public void run() {
        // If init throws, the exception still reaches the outer catch after the start semaphore is
        // released, so the loop is skipped and the finally steps run.
        try {
            try {
                this.init();
            } finally {
                mStartSemaphore.release();
            }

            while (!mStopped && processNextMessage()) {
            }
        } catch (Exception e) {
            Log.e("SyneniaReader", "WorkerThread " + mThread.getName() + ": " + e.getMessage());
        } finally {
            // Enter dummy mode, this is to make sure that no more message have been sent to the
            // message queue causing it to never reach the run semaphore release
            mMessageQueue.enteryDummyMode();
            // The worker must not call stopThread itself: this release happens only here, so a job
            // that waits on the semaphore could never reach it.
            mRunSemaphore.release();
            this.finit();
        }
    }

    /**
     * mThread is final and a Thread can be started only once, so a second call throws
     * IllegalThreadStateException.
     */
    public void startThread() {
        mStopped = false;
        mThread.setName(">>" + mName);
        mThread.start();

        mStartSemaphore.acquireUninterruptibly();
    }

    /**
     * The queue is cleared first so the stop message does not wait behind pending jobs. The
     * interrupt reaches a running job or a wait that responds to interruption, then the call
     * blocks until run has ended its loop.
     */
    public void stopThread() {
        this.clearMessageQueue();

        mMessageQueue.addLast(new Message(MSG_STOP_THREAD));
        mThread.interrupt();

        mRunSemaphore.acquireUninterruptibly();
    }

    /**
     * Same steps as stopThread(), but reports each pending ThreadMessage that is cleared to the
     * listener.
     */
    public void stopThread(final OnJobRemovedListener listener) {
        this.clearMessageQueue(listener);

        mMessageQueue.addLast(new Message(MSG_STOP_THREAD));

        mThread.interrupt();

        mRunSemaphore.acquireUninterruptibly();
    }

    public interface OnJobRemovedListener {
        void onJobRemoved(Runnable jobMsg);
    }
}
