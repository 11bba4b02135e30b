/*
 * Runs posted Runnables on a thread pool owned by this instance.
 */
package se.synenia.media.reader.net.apiRequestHandle;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class StandardApiRequestHandler implements RequestHandlerInterface {

    /**
     * Because the LinkedBlockingQueue has no bound, tasks beyond the two core threads wait in it.
     * ThreadPoolExecutor only adds threads toward the maximum of 8 when the queue refuses a task.
     */
    private ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(2, 8, 5, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    @Override
    public void postRequest(Runnable action) {
        threadPoolExecutor.submit(action);
    }
}
