package se.synenia.media.reader.job;

import android.content.Context;
import android.util.Log;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

import se.synenia.media.reader.event.ApiTokenNotValidEvent;
import se.synenia.media.reader.event.SharingUrlEvent;
import se.synenia.media.reader.event.net.RequestFailedEvent;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.ParametrizedRunnable;

import unnamed.ApiResponse;
import unnamed.JsonRpcException;
import unnamed.RequestException;

/**
 * Requests a share link, posts it as a SharingUrlEvent and maps failures to user messages from the
 * subclass.
 */
public abstract class ShareJob extends Job {

    private final static String TAG = ShareJob.class.getSimpleName();
    public final Context context;
    private final Runnable successAction;
    private final ParametrizedRunnable<String> failureAction;

    public ShareJob(Context context, Runnable successAction, ParametrizedRunnable<String> failureAction) {
        this.context = context;
        this.successAction = successAction;
        this.failureAction = failureAction;
    }

    /**
     * Always reports success once the request returns; a response with neither success nor data
     * posts nothing and skips successAction.
     */
    @Override
    public boolean onRun() throws MalformedURLException, JSONException, JsonRpcException, RequestException {
        ApiResponse response = performRequest();

        Log.d(TAG, "Success: "+response.isSuccess());
        Log.d(TAG, "Response: "+response.getData());

        if (response.isSuccess() || response.getData() != null) {
            String result = response.getBody();
            // Expects a body shaped like {"result":{"link":...}}; a missing key throws
            // JSONException, which goes to shouldReRunOnThrowable.
            JSONObject resultJson = new JSONObject(result);
            Log.d(TAG, "Sharing result: "+ result);
            String url = resultJson.getJSONObject("result").getString("link");
            EventBus.getDefault().post(new SharingUrlEvent(url));
            if (successAction != null) {
                successAction.run();
            }
        }
        return true;
    }

    public abstract String getMessageSharingNotAllowed();
    public abstract String getMessageQuotaExceeded();
    public abstract String getMessageSharingFailed();
    public abstract ApiResponse performRequest() throws MalformedURLException, JsonRpcException, RequestException;

    /**
     * Every branch returns false, so a share is never retried.
     */
    @Override
    public boolean shouldReRunOnThrowable(Throwable throwable) {
        if (throwable instanceof JsonRpcException) {
            JsonRpcException exception = (JsonRpcException) throwable;

            int errorCode = exception.getCode();
            if (failureAction != null) {
                // Events and messages are only produced when a failureAction exists; with a null
                // one even the token event is skipped.
                switch (errorCode) {
                    case -32009:
                        EventBus.getDefault().postSticky(new ApiTokenNotValidEvent());
                        break;
                    case -32008:
                        failureAction.run(getMessageQuotaExceeded());
                        break;
                    case -32007:
                        failureAction.run(getMessageSharingNotAllowed());
                        break;
                    default:
                        failureAction.run(getMessageSharingFailed());
                        break;
                }
            }
            Log.d(TAG, "Error code "+ exception.getCode());
            return false;
        } else if (throwable instanceof RequestException) {
            if (failureAction != null) {
                // Calls the no-argument run, so no message text reaches the callback here.
                failureAction.run();
            }
            EventBus.getDefault().post(new RequestFailedEvent(throwable.getMessage(), null, false));
            return false;
        }
        Log.d(TAG, "Throwable: " + throwable.getMessage(), throwable);
        if (failureAction != null) {
            // Any other failure, such as JSON parsing, shows the throwable's own message.
            failureAction.run(throwable.getLocalizedMessage());
        }
        return false;
    }

    @Override
    public String toString() {
        return TAG;
    }

}
