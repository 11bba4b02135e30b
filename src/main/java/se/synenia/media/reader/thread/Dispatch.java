package se.synenia.media.reader.thread;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Utility that helps with running Runnables and Tasks on background and main thread.
 */
public class Dispatch {

    private static final String TAG = "Dispatch";


    private static final Handler mainThreadHandler
            = new Handler(Looper.getMainLooper());

    /**
     * Two core threads serve every background runner, so a sync bg call waits for a free worker,
     * and at most two background tasks run at once.
     */
    private static final ScheduledThreadPoolExecutor threadPoolExecutor
            = new ScheduledThreadPoolExecutor(2);

    /**
     * Use this Runner to run Runnables and Tasks (see description of Runners).
     */
    public final static Runners async =
            new Runners(new Runner() {

                @Override
                public TaskHandler run(Task task) {
                    RunnerTask handledTask = new RunnerTask(task);
                    threadPoolExecutor.submit(handledTask);
                    return handledTask.getHandler();
                }
            }, new Runner() {
                @Override
                public TaskHandler run(Task task) {
                    RunnerTask handledTask = new RunnerTask(task);
                    mainThreadHandler.post(handledTask);
                    return handledTask.getHandler();
                }
            });


    /**
     * Use this Runner to run Runnables and Tasks (see description of Runners), that should run
     * synchronously, regardless of the calling thread.
     */
    public final static Runners sync =
            new Runners(new Runner() {
                @Override
                public TaskHandler run(Task task) {

                    // Starts with no permits, so the acquire below blocks until RunnerTask.doRun
                    // releases one in its finally block, whether or not the task threw.
                    final Semaphore semaphore = new Semaphore(0);
                    RunnerTask handledTask = new RunnerTask(task, semaphore);
                    threadPoolExecutor.submit(handledTask);

                    try {
                        // If interrupted, the wait ends early and the handler is returned while
                        // the task may still be queued or running.
                        semaphore.acquire();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    return handledTask.getHandler();
                }
            }, new Runner() {
                @Override
                public TaskHandler run(Task task) {

                    final Semaphore semaphore = new Semaphore(0);
                    RunnerTask handledTask = new RunnerTask(task, semaphore);

                    // Posting and then waiting on the main thread would block the looper that has
                    // to run the post, so the task runs inline instead.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        handledTask.run();
                    } else {
                        mainThreadHandler.post(handledTask);
                        try {
                            semaphore.acquire();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    return handledTask.getHandler();
                }
            });


    /**
     * Use this to execute and delay the execution of Runnables and Tasks (see description of
     * Runners) with that given number of milliseconds.
     */
    public static Runners after(final int milliSeconds) {
        return new Runners(new Runner() {
            @Override
            public TaskHandler run(Task task) {
                RunnerTask handledTask = new RunnerTask(task);
                // A zero or negative delay submits at once instead of scheduling.
                if (milliSeconds > 0) {
                    threadPoolExecutor.schedule(handledTask, milliSeconds, TimeUnit.MILLISECONDS);
                } else {
                    threadPoolExecutor.submit(handledTask);
                }
                return handledTask.getHandler();
            }
        }, new Runner() {
            @Override
            public TaskHandler run(Task task) {
                RunnerTask handledTask = new RunnerTask(task);
                mainThreadHandler.postDelayed(handledTask, milliSeconds);
                return handledTask.getHandler();
            }
        });
    }


    /**
     * If you need to remove a Runnable that was dispatched with normal android calls. This works
     * only for regular android Runnables that ran directly on the main thread.
     */
    public static void removeCallbacks(Runnable runnable) {
        // Tasks sent through a main runner are posted wrapped in a RunnerTask, so passing the
        // Runnable given to main() does not match them here.
        mainThreadHandler.removeCallbacks(runnable);
    }


    /**
     * A Runner can execute either Runnable or Tasks depending on the type of its implementation.
     * From a Runnable a Task instance will be created and executed.
     */
    public static abstract class Runner {

        public abstract TaskHandler run(Task task);

        public TaskHandler run(Runnable runnable) {
            // Wraps the Runnable so implementations only need the Task overload.
            return run(new RunnableTask(runnable));
        }

    }


    /**
     * Containing a pair of Runners, one for background execution and one for main thread
     * execution.
     */
    public static class Runners {
        public final Runner bgRunner;
        public final Runner mainRunner;


        public Runners(Runner bgRunner, Runner mainRunner) {
            this.bgRunner = bgRunner;
            this.mainRunner = mainRunner;
        }


        public TaskHandler bg(Runnable runnable) {
            return bgRunner.run(runnable);
        }


        public TaskHandler bg(Task task) {
            return bgRunner.run(task);
        }


        public TaskHandler main(Runnable runnable) {
            return mainRunner.run(runnable);
        }


        public TaskHandler main(Task task) {
            return mainRunner.run(task);
        }

    }


    /**
     * Base task class that keeps the state reported through the TaskHandler.
     */
    public static abstract class HandledTask implements Task {
        /**
         * The task counts as queued from construction until run() starts; these flags are what
         * every TaskHandler reports.
         */
        public boolean enqueued = true;
        public boolean running = false;
        public boolean done = false;
        public boolean stopped = false;
        public boolean canceled = false;


        /**
         * Returns a TaskHandler for this task. You do not necessarily need to call this to enqueue
         * this task on a Looper. That is, this Task implements Runnable and may be put in the queue
         * in the same way as any normal runnable.
         */
        public TaskHandler getHandler() {
            // Each call returns a new handler over the same fields, so all handlers of one task
            // see the same state.
            return new TaskHandler() {
                @Override
                public void cancel() {
                    // Set before stop(): if run() has not started yet, it returns without calling
                    // doRun; a running task is only asked to stop.
                    canceled = true;
                    stop();
                }


                @Override
                public boolean isCancelled() {
                    return canceled;
                }


                @Override
                public boolean isDone() {
                    return done;
                }


                @Override
                public boolean isInQueue() {
                    return enqueued;
                }


                @Override
                public boolean isRunning() {
                    return running;
                }
            };
        }


        /**
         * Actual logics for HandledTask is implemented in this method.
         */
        public abstract boolean doRun();


        @Override
        public void run() {
            enqueued = false;

            // Canceled before start: doRun is skipped and done stays false.
            if (canceled) {
                running = false;
                return;
            }

            running = true;

            try {
                // If doRun throws, running is still reset and done keeps its previous value.
                done = doRun();
            } finally {
                running = false;
            }
        }


        /**
         * Implementations of this Task must be able to handle this as well in order to behave
         * correctly.
         */
        @Override
        public void stop() {
            stopped = true;
        }

    }


    /**
     * Simple unit of work whose work is done in doRun().
     */
    public static abstract class SimpleTask implements Task {

        public boolean done = false;


        public abstract void doRun();


        @Override
        public boolean completedSuccessfully() {
            return done;
        }


        @Override
        public void run() {
            try {
                doRun();
            } finally {
                // Set even when doRun throws, so done means finished, not succeeded.
                done = true;
            }
        }


        @Override
        public void stop() {
            // default implementation does nothing
        }
    }


    /**
     * Task that runs a plain Runnable.
     */
    public static class RunnableTask implements Task {
        public final Runnable job;
        public boolean done = false;


        public RunnableTask(Runnable job) {
            this.job = job;
        }


        @Override
        public boolean completedSuccessfully() {
            return done;
        }


        @Override
        public void run() {
            job.run();
            // Only reached when the job returns normally.
            done = true;
        }


        @Override
        public void stop() {
        }

    }


    /**
     * Wraps a Task and releases the optional semaphore once the task has run.
     */
    public static class RunnerTask extends HandledTask {

        private boolean success = false;
        private final Semaphore semaphore;
        private final Task task;


        public RunnerTask(Task task) {
            this.task = task;
            this.semaphore = null;
        }


        public RunnerTask(Task task, Semaphore semaphore) {
            this.task = task;
            this.semaphore = semaphore;
        }


        /**
         * Returns true if the wrapped task ran without throwing.
         */
        @Override
        public boolean completedSuccessfully() {
            return success;
        }


        @Override
        public boolean doRun() {

            try {
                // Throwable is caught so a failing task is logged and never reaches the executor
                // or the main looper.
                task.run();
                success = true;
            } catch (Throwable e) {
                Log.e(TAG, e.getMessage(), e);
                return false;
            } finally {
                // Released in finally so a sync caller wakes even when the task failed.
                if (semaphore != null) {
                    semaphore.release();
                }
            }

            return true;
        }


        @Override
        public void stop() {
            super.stop();

            // Passes the stop on so the wrapped task can react to cancel().
            task.stop();
        }

    }

}
