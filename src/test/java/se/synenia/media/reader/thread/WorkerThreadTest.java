/*
 * Tests the worker's job queue through a subclass with empty init and finit hooks, whose
 * comparator treats two jobs with the same toString as one job. Each job appends its name to a
 * shared list when it runs, after waiting on a latch if it has one. The order of that list
 * therefore shows the order in which the worker ran the jobs. Each test ends with a synchronous
 * "end" job and stopThread, and only then compares the list.
 */
package se.synenia.media.reader.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkerThreadTest {
    /**
     * The worker thread appends to this list while the test thread reads it, so it is wrapped for
     * synchronized access.
     */
    private final List<String> ran = Collections.synchronizedList(new ArrayList<>());

    /** Jobs of the same name count as the same job. */
    private final WorkerThread worker = new WorkerThread("test", (a, b) -> name(a).equals(name(b))) {
        @Override
        public void init() {
        }

        @Override
        public void finit() {
        }
    };

    private static String name(Runnable job) {
        return job.toString();
    }

    /**
     * The job blocks until the gate reaches zero. On interrupt it restores the interrupt flag and
     * still records its name. Its toString returns the name, which name() and the comparator read.
     */
    private Runnable job(String name, CountDownLatch gate) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                ran.add(name);
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    private Runnable job(String name) {
        // A latch with count zero lets await return at once, so the job runs without waiting.
        return job(name, new CountDownLatch(0));
    }

    @Test
    public void queuedJobsAreDeduplicatedPrioritizedAndRemovedByFilter() {
        // Four adds with "a" given twice; the expected size of 3 means the second "a" was not
        // queued.
        for (String name : new String[] {"a", "b", "c", "a"}) {
            worker.addLast(job(name));
        }
        assertEquals(3, worker.getQueueSize());

        // The expected final order is c, b, end. So after prioritize, "c" must sit ahead of "b",
        // and the removed "a" must never run.
        worker.prioritize(job -> name(job).equals("c"));
        List<String> removed = new ArrayList<>();
        worker.remove(job -> name(job).equals("a"), job -> removed.add(name(job)));
        assertEquals(Arrays.asList("a"), removed);

        worker.startThread();
        // A synchronous job: returns once it ran, after the queued ones.
        worker.addLast(job("end"), true);
        worker.stopThread();
        assertEquals(Arrays.asList("c", "b", "end"), ran);
    }

    @Test
    public void aJobEqualToTheRunningOneIsNotQueuedAgain() throws InterruptedException {
        CountDownLatch gate = new CountDownLatch(1);
        worker.startThread();
        worker.addLast(job("slow", gate));
        // Polls until the worker has taken the job. The closed gate keeps it running, so "slow" is
        // still the current job when its duplicate is added.
        while (worker.getCurrentJob() == null) {
            Thread.sleep(5);
        }
        worker.addLast(job("slow"));
        // A size of 0 means the duplicate was dropped. containsJob must then find "slow" as the
        // running job, since the queue is empty.
        assertEquals(0, worker.getQueueSize());
        assertTrue(worker.containsJob(job -> name(job).equals("slow")));

        // Opening the gate lets "slow" finish, so it is recorded before "end".
        gate.countDown();
        worker.addLast(job("end"), true);
        worker.stopThread();
        assertEquals(Arrays.asList("slow", "end"), ran);
    }
}
