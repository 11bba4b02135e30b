/*
 * onRun calls the subclass's performRequest, reads result.link from the response, posts it as a
 * SharingUrlEvent and then runs the optional success action. Failures reach
 * shouldReRunOnThrowable. It maps JSON-RPC error codes to one of the three subclass messages and
 * passes that message to the failure action. It never asks Job to retry.
 */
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

import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException;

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

    @Override
    public boolean onRun() throws MalformedURLException, JSONException, JSONRPC2Error, JSONRPC2SessionException {
        JSONRPC2Response response = performRequest();

        Log.d(TAG, "Success: "+response.indicatesSuccess());
        Log.d(TAG, "Response: "+response.getResult());

        // If the response neither indicates success nor has a result, nothing is posted, yet onRun
        // still returns true.
        if (response.indicatesSuccess() || response.getResult() != null) {
            // The whole response is serialized and parsed again to reach result.link. A missing
            // object or key throws JSONException, which ends up in the generic branch of
            // shouldReRunOnThrowable.
            String result = response.toJSONString();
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
    public abstract JSONRPC2Response performRequest() throws MalformedURLException, JSONRPC2Error, JSONRPC2SessionException;

    @Override
    public boolean shouldReRunOnThrowable(Throwable throwable) {
        if (throwable instanceof JSONRPC2Error) {
            JSONRPC2Error exception = (JSONRPC2Error) throwable;

            int errorCode = exception.getCode();
            // With no failure action, nothing is done here at all, not even posting the token
            // event for -32009. For example, code -32008 with an action set runs it with the
            // quota-exceeded text.
            if (failureAction != null) {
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
        } else if (throwable instanceof JSONRPC2SessionException) {
            if (failureAction != null) {
                // Called without a message. RequestFailedEvent is posted next, whether or not an
                // action exists.
                failureAction.run();
            }
            EventBus.getDefault().post(new RequestFailedEvent(throwable.getMessage(), null, false));
            return false;
        }
        Log.d(TAG, "Throwable: " + throwable.getMessage(), throwable);
        if (failureAction != null) {
            // Covers any other throwable, such as a JSONException from a missing link. The
            // localized message may be null.
            failureAction.run(throwable.getLocalizedMessage());
        }
        return false;
    }

    @Override
    public String toString() {
        // Every subclass reports the same name, since TAG is built from ShareJob.
        return TAG;
    }

}
