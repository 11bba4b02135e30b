/*
 * Signs a user in through AuthenticationApi, stores and broadcasts the returned token, then resets
 * the context token and notifies UserManager. The caller learns the outcome only through the
 * optional completion callback: onRun passes null after storing a token, and
 * shouldReRunOnThrowable passes an error code for any throwable and always declines a rerun.
 */
package se.synenia.media.reader.job;

import android.util.Log;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.api.rest.ContextTokenFetcher;
import se.synenia.media.reader.event.UserTokenUpdatedEvent;
import se.synenia.media.reader.event.net.NoInternetConnectionEvent;
import se.synenia.media.reader.net.AuthenticationApi;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.usermanager.UserManager;
import se.synenia.media.reader.utils.OneArgFunction;
import se.synenia.media.reader.utils.Preferences;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException;

public class AuthenticateUserJob extends Job {
    /**
     * Codes handed to completion by shouldReRunOnThrowable; server-side failures pass the
     * JSONRPC2Error code instead.
     */
    public static final int NO_INTERNET_ERROR = 2;
    public static final int UNKNOWN_ERROR = 1;

    private static final String TAG = "AuthenticateUserJob";

    private UserManager userManager = new UserManager();
    private OneArgFunction<Integer> completion;
    private String password;
    private boolean askPolite;
    private String username;

    public AuthenticateUserJob(String username, String password, boolean askPolite, OneArgFunction<Integer> completion) {
        this.username = username;
        this.password = password;
        this.askPolite = askPolite;
        this.completion = completion;
    }

    /**
     * Completion may be null; the outcome is then visible only through the posted events and the
     * stored preferences.
     */
    private void complete(Integer error) {
        if (completion != null) { completion.apply(error); }
    }

    @Override
    public boolean onRun() throws MalformedURLException, JSONException, JSONRPC2Error, JSONRPC2SessionException {
        // The stored token is overwritten before the request, so a failed attempt does not leave
        // the previous user's token in place.
        Preferences.setToken("");
        JSONRPC2Response response = AuthenticationApi.authenticate(username, password, askPolite);
        Log.d(TAG, "Success? : " + response.indicatesSuccess());
        Log.d(TAG, "Response : " + response.getResult());
        if (response.indicatesSuccess() || response.getResult() != null) {
            String userData = response.toJSONString();
            // Expects the response shaped as result.data.token; a missing key makes org.json throw
            // JSONException, which onRun declares.
            JSONObject data = new JSONObject(userData).getJSONObject("result").getJSONObject("data");
            String token = data.getString("token");
            Preferences.setToken(token);
            EventBus.getDefault().post(new UserTokenUpdatedEvent(token));
            complete(null);
        }
        // Clear context token on usr change
        ContextTokenFetcher.clear(SyneniaReaderApplication.getContext());

        // Runs whether or not the branch above stored a token.
        userManager.notifyUserTokenChanged();
        return true;
    }

    @Override
    public boolean shouldReRunOnThrowable(Throwable throwable) {
        // A session exception maps to NO_INTERNET_ERROR (2) plus a connection event; a
        // JSONRPC2Error passes its own code; any other throwable maps to UNKNOWN_ERROR (1).
        if (throwable instanceof JSONRPC2SessionException) {
            EventBus.getDefault().post(NoInternetConnectionEvent.autoDetermineCause());
            complete(NO_INTERNET_ERROR);
            Log.e(TAG, "Throwable: " + throwable.getMessage());
        } else if (throwable instanceof JSONRPC2Error) {
            JSONRPC2Error cantAuthenticate = (JSONRPC2Error) throwable;
            complete(cantAuthenticate.getCode());
            Log.e(TAG, "Error code " + cantAuthenticate.getCode());
        } else {
            complete(UNKNOWN_ERROR);
            Log.e(TAG, "Throwable: " + throwable.getMessage());
        }
        return false;
    }

    @Override
    public String toString() {
        return AuthenticateUserJob.class.getSimpleName();
    }
}
