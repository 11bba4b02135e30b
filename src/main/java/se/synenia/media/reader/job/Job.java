/*
 * Base for background tasks. run() calls onRun in a loop and records its boolean result as the
 * success flag. On any Throwable it posts network-related events and then asks
 * shouldReRunOnThrowable whether to try again. The loop ends when an attempt returns without
 * throwing, when the hook answers false, or once stop() has set mStopped. Subclasses supply onRun
 * and may override the hook, whose default never retries.
 */
package se.synenia.media.reader.job;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONException;

import se.synenia.media.reader.event.error.CriticalErrorEvent;
import se.synenia.media.reader.event.net.NoInternetConnectionEvent;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.thread.Task;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException;

public abstract class Job implements Task {

    private static final String TAG = Job.class.getSimpleName();
    /**
     * Checked only before each attempt, so stop() does not cut short an onRun already in progress.
     */
    public boolean mStopped = false;
    /**
     * Written only when onRun returns normally, so it stays false if every attempt threw.
     */
    private boolean mSuccess = false;

    @Override
    public boolean completedSuccessfully() {
        return mSuccess;
    }

    @Override
    public void run() {
        boolean reRun = true;
        while (!mStopped && reRun) {
            // Reset on each pass, so an attempt that returns normally ends the loop; only the hook
            // can ask for another.
            reRun = false;
            try {
                mSuccess = onRun();
            } catch (Throwable throwable) {
                Log.e(TAG, throwable.getMessage(), throwable);
                // Only session exceptions are examined, by their cause. UnknownHostException gives
                // a missing-connection error, SocketTimeoutException gives a timeout error, and
                // FileNotFoundException gives a no-internet event. Other causes post nothing.
                if (throwable instanceof JSONRPC2SessionException) {
                    Throwable cause = throwable.getCause();
                    if (cause instanceof UnknownHostException) {
                        EventBus.getDefault().post(
                            new CriticalErrorEvent(Job.class, ErrorReason.NETWORK_CONNECTION_MISSING_CONNECTION,
                                    null, throwable));
                    } else if (cause instanceof FileNotFoundException) {
                        EventBus.getDefault().post(NoInternetConnectionEvent.autoDetermineCause());
                    } else if (cause instanceof SocketTimeoutException) {
                        EventBus.getDefault().post(
                            new CriticalErrorEvent(Job.class, ErrorReason.NETWORK_CONNECTION_TIMEOUT,
                                    null, throwable));
                    }
                }

                // Reached for every throwable, including the session exceptions handled just
                // above.
                reRun = shouldReRunOnThrowable(throwable);
            }
        }
    }

    public abstract boolean onRun() throws IOException, InterruptedException, JSONException, JSONRPC2Error,
            JSONRPC2SessionException;

    public boolean shouldReRunOnThrowable(Throwable throwable) {
        Log.d(TAG, throwable.getMessage(), throwable);
        return false;
    }

    @Override
    public void stop() {
        mStopped = true;
    }

    public enum ErrorReason{
        NETWORK_CONNECTION_MISSING_CONNECTION,
        NETWORK_CONNECTION_TIMEOUT,
    }
}
