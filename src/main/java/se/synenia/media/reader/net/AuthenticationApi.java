/*
 * Talks to the JSON-RPC endpoint at Config.baseJsonRpcUrl through static methods that each build a
 * fresh session, send one request and return the raw library response. The three token-obtaining
 * calls attach ClientAuthenticator, while updateAccessToken and userTokenValid attach a
 * TokenAuthenticator built from the token stored in Preferences. Every session also gets
 * LanguageConfigurator, combined through MultiConfigurator. Except in userTokenValid, a server
 * error is thrown as its JSONRPC2Error. The token-obtaining calls then store the returned user in
 * Preferences and announce it with UserInfoUpdatedEvent.
 */
package se.synenia.media.reader.net;

import io.sentry.Sentry;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.LocalDate;
import org.json.JSONObject;

import se.synenia.media.reader.Config;
import se.synenia.media.reader.event.UserInfoUpdatedEvent;
import se.synenia.media.reader.model.User;
import se.synenia.media.reader.net.authenticator.ClientAuthenticator;
import se.synenia.media.reader.net.authenticator.TokenAuthenticator;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.Preferences;

import com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException;
import unnamed.DefaultLogger;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2Session;
import unnamed.Logger;
import com.thetransactioncompany.jsonrpc2.client.ConnectionConfigurator;

public class AuthenticationApi {
    private static final String PARAM_PASSWORD = "password";
    private static final String PARAM_USERNAME = "username";
    private static final String PARAM_ASK_POLITE = "ask_polite";
    private static final String TAG = "AuthenticationApi";
    /**
     * Shared by all the static methods; only updateUserInfo writes to it.
     */
    private static Logger logger = new DefaultLogger();

    /**
     * Sends the username, password and askPolite flag to User.getToken with request id 0. The
     * token in the returned response is not stored by this method; callers read it from the
     * response.
     */
    public static JSONRPC2Response authenticate(String username, String password, boolean askPolite) throws MalformedURLException, JSONRPC2SessionException, JSONRPC2Error {
        JSONRPC2Session jsonrpc2Session = new JSONRPC2Session(new URL(Config.baseJsonRpcUrl));

        ConnectionConfigurator[] subconfigurators = new ConnectionConfigurator[2];
        subconfigurators[0] = new ClientAuthenticator();
        subconfigurators[1] = new LanguageConfigurator();
        jsonrpc2Session.setConnectionConfigurator(new MultiConfigurator(subconfigurators));


        Map<String, Object> userParams = new HashMap<>();
        userParams.put(AuthenticationApi.PARAM_USERNAME, username);
        userParams.put(AuthenticationApi.PARAM_PASSWORD, password);
        userParams.put(AuthenticationApi.PARAM_ASK_POLITE, askPolite);

        JSONRPC2Request userTokenRequest = new JSONRPC2Request("User.getToken", userParams, 0);
        JSONRPC2Response userTokenResponse = jsonrpc2Session.send(userTokenRequest);

        // A server error is thrown as the JSONRPC2Error held by the response, so callers see it
        // like a transport failure.
        if (!userTokenResponse.indicatesSuccess()) {
            throw userTokenResponse.getError();
        }

        // User info is refreshed only after a successful response. A malformed user_info never
        // fails the login, because updateUserInfo catches its own errors.
        updateUserInfo(userTokenResponse);

        return userTokenResponse;
    }

    /**
     * Exchanges an access token and its expiry for a user token through
     * User.getTokenByAccessToken. expirationTime is sent unchanged as expires_in.
     */
    public static JSONRPC2Response getTokenByAccessToken(String accessToken, long expirationTime) throws MalformedURLException, JSONRPC2SessionException, JSONRPC2Error {
        JSONRPC2Session jsonrpc2Session = new JSONRPC2Session(new URL(Config.baseJsonRpcUrl));

        ConnectionConfigurator[] subconfigurators = new ConnectionConfigurator[2];
        subconfigurators[0] = new ClientAuthenticator();
        subconfigurators[1] = new LanguageConfigurator();
        jsonrpc2Session.setConnectionConfigurator(new MultiConfigurator(subconfigurators));

        Map<String, Object> userParams = new HashMap<>();
        userParams.put("access_token", accessToken);
        userParams.put("expires_in", expirationTime);

        JSONRPC2Request userTokenRequest = new JSONRPC2Request("User.getTokenByAccessToken", userParams, 0);
        JSONRPC2Response userTokenResponse = jsonrpc2Session.send(userTokenRequest);

        if (!userTokenResponse.indicatesSuccess()) {
            throw userTokenResponse.getError();
        }

        updateUserInfo(userTokenResponse);
        return userTokenResponse;
    }

    /**
     * Either argument may be null. A null one is left out of the params map rather than sent as
     * JSON null, so with both null the call goes out with an empty params object.
     */
    public static JSONRPC2Response getTokenByAuthorizationCode(String authorizationCode, String redirectUri) throws MalformedURLException, JSONRPC2SessionException, JSONRPC2Error {
        JSONRPC2Session jsonrpc2Session = new JSONRPC2Session(new URL(Config.baseJsonRpcUrl));

        ConnectionConfigurator[] subconfigurators = new ConnectionConfigurator[2];
        subconfigurators[0] = new ClientAuthenticator();
        subconfigurators[1] = new LanguageConfigurator();
        jsonrpc2Session.setConnectionConfigurator(new MultiConfigurator(subconfigurators));

        Map<String, Object> userParams = new HashMap<>();

        if (authorizationCode != null) {
            userParams.put("authorization_code", authorizationCode);
        }
        if (redirectUri != null) {
            userParams.put("redirect_uri", redirectUri);
        }

        JSONRPC2Request accessTokenRequest = new JSONRPC2Request("User.getTokenByAuthorizationCode", userParams, 0);
        JSONRPC2Response accessTokenResponse = jsonrpc2Session.send(accessTokenRequest);

        if (!accessTokenResponse.indicatesSuccess()) {
            throw accessTokenResponse.getError();
        }

        updateUserInfo(accessTokenResponse);
        return accessTokenResponse;
    }

    /**
     * Authenticates with the stored token rather than client credentials. Unlike the three
     * token-obtaining calls, it does not refresh user info on success.
     */
    public static JSONRPC2Response updateAccessToken(String accessToken, long expirationTime) throws MalformedURLException, JSONRPC2SessionException, JSONRPC2Error {
        JSONRPC2Session jsonrpc2Session = new JSONRPC2Session(new URL(Config.baseJsonRpcUrl));

        ConnectionConfigurator[] subconfigurators = new ConnectionConfigurator[2];
        subconfigurators[0] = new TokenAuthenticator(Preferences.getToken(), false);
        subconfigurators[1] = new LanguageConfigurator();
        jsonrpc2Session.setConnectionConfigurator(new MultiConfigurator(subconfigurators));

        Map<String, Object> accessTokenParams = new HashMap<>();
        accessTokenParams.put("access_token", accessToken);
        accessTokenParams.put("expires_in", expirationTime);

        JSONRPC2Request accessTokenRequest = new JSONRPC2Request("User.updateAccessToken", accessTokenParams, 0);
        JSONRPC2Response accessTokenResponse = jsonrpc2Session.send(accessTokenRequest);

        if (!accessTokenResponse.indicatesSuccess()) {
            throw accessTokenResponse.getError();
        }

        return accessTokenResponse;
    }

    /**
     * Round-trips the response through its JSON string into org.json so that the nested path
     * result, data, user_info can be walked. A missing key makes getJSONObject throw, which the
     * catch below absorbs.
     */
    private static void updateUserInfo(JSONRPC2Response authResponse) {
        try {
            JSONObject jsonObject = new JSONObject(authResponse.toJSONString());
            JSONObject userIntoObject = jsonObject.getJSONObject("result").getJSONObject("data").getJSONObject("user_info");
            User user = User.fromJson(userIntoObject.toString());
            // The user, the check date and the event are written in this order, so listeners of
            // UserInfoUpdatedEvent find Preferences already updated.
            Preferences.setUser(user);
            Preferences.setUserCheckDate(LocalDate.now());
            EventBus.getDefault().post(new UserInfoUpdatedEvent(user));
        } catch (Exception e) {
            logger.error(TAG, "Failed to parse user data", e);
            Sentry.capture(e);
        }
    }

    /**
     * Returns the raw response without checking it, so callers must inspect indicatesSuccess() themselves.
     */
    public static JSONRPC2Response userTokenValid() throws MalformedURLException, JSONRPC2SessionException {
        JSONRPC2Session jsonrpc2Session = new JSONRPC2Session(new URL(Config.baseJsonRpcUrl));

        ConnectionConfigurator[] subconfigurators = new ConnectionConfigurator[2];
        subconfigurators[0] = new TokenAuthenticator(Preferences.getToken(), false);
        subconfigurators[1] = new LanguageConfigurator();
        jsonrpc2Session.setConnectionConfigurator(new MultiConfigurator(subconfigurators));

        // Uses request id 1 and sends no params.
        return jsonrpc2Session.send(new JSONRPC2Request("User.isTokenValid", 1));
    }

}
