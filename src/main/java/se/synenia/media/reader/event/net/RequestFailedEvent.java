package se.synenia.media.reader.event.net;

/**
 * Posted when a request failed; carries its message, a callback that retries it (may be null) and
 * whether the request ran in the background.
 */
public class RequestFailedEvent {
    public final String mMessage;
    public final Runnable mRetryCallback;
    public final boolean mBackgroundCall;

    /**
     * retryCallback may be null; check it before offering a retry.
     */
    public RequestFailedEvent(String message, Runnable retryCallback, boolean backgroundCall) {
        mMessage = message;
        mRetryCallback = retryCallback;
        mBackgroundCall = backgroundCall;
    }
}
