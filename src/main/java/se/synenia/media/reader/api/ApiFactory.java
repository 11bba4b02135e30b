/*
 * Chooses and builds the PrenlyApi the app uses. When the debug override is off and the
 * configuration has an enabled context token, it builds a REST client in two layers. A non-cached
 * client on the app base URL, authorized by client and device headers plus the stored token, feeds
 * a token fetcher, which then authorizes a cached client on the token's API URL. Every other case,
 * including any exception while building, yields the JSON-RPC implementation.
 */
package se.synenia.media.reader.api;

import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

import se.synenia.media.reader.Config;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.api.jsonrpc.PrenlyApiJsonRpc;
import se.synenia.media.reader.api.rest.ContextTokenFetcher;
import se.synenia.media.reader.api.rest.PrenlyApiRest;
import se.synenia.media.reader.model.AppConfig;
import se.synenia.media.reader.model.ContextToken;
import se.synenia.media.reader.utils.DebugUtil;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.prenlyapi.api.PrenlyCachedRestApi;
import se.synenia.prenlyapi.api.PrenlyRestApi;

import unnamed.RestApiBuilder;
import unnamed.DefaultLogger;
import unnamed.Logger;

public class ApiFactory {
    private static final String TAG = ApiFactory.class.getSimpleName();
    private static final Logger logger = new DefaultLogger();

    private static final String HEADER_CLIENT_AUTHORIZE = "X-Synenia-Content-Client-Authorize";
    private static final String HEADER_CLIENT_DEVICE_ID = "X-Synenia-Content-Device-Id";

    /**
     * Create a new JSON-RPC based Prenly or REST based PrenlyApi depending on the configuration.
     *
     * @param appConfig The configuration, may be null
     * @return an API implementation useful for the app
     */
    public static PrenlyApi createApi(AppConfig appConfig) {
        // A forced JSON-RPC debug setting wins over the configuration.
        boolean debugJSONRPC = new DebugUtil().forceJsonRpc();

        if (!debugJSONRPC && appConfig != null && appConfig.getContextToken() != null
                && appConfig.getContextToken().isEnabled()) {
            // Any setup failure falls back to JSON-RPC instead of leaving the app without an API;
            // the error is logged.
            try {
                ContextToken contextToken = appConfig.getContextToken();
                return setupRestApi(Config.baseUrl, contextToken.getApiUrl());
            } catch (Exception e) {
                logger.error(TAG, "Failed to create rest api, falling back to JsonRpc", e);
                return new PrenlyApiJsonRpc();
            }
        } else {
            return new PrenlyApiJsonRpc();
        }
    }

    private static PrenlyApi createCachedApi(String apiUrl, PrenlyRestApi api) {
        // The fixed API path is appended to the context token URL given.
        apiUrl += "/api/native-reader/v1/";
        RestApiBuilder apiBuilder = new RestApiBuilder(apiUrl);

        // The same fetcher supplies tokens to the cached client and is also handed to
        // PrenlyApiRest.
        ContextTokenFetcher tokenProvider = new ContextTokenFetcher(api);

        PrenlyCachedRestApi restApi = apiBuilder.createCachedRestApi(() -> new HashMap<>(), tokenProvider);
        return new PrenlyApiRest(restApi, tokenProvider);
    }

    private static PrenlyRestApi createNonCachedApi(String baseUrl) {
        String credentials = "CLIENT_ID|CLIENT_SECRET";
        // NO_WRAP keeps the Base64 output on one line, as a header value requires.
        String authorization = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

        String url = baseUrl + "/api/native-reader/v1/";
        // The header supplier builds a fresh map each time it is called, reading the device id at
        // that moment.
        return new RestApiBuilder(url).createRestApi(() -> {
            Map<String, String> headers = new HashMap<>();
            headers.put(HEADER_CLIENT_AUTHORIZE, authorization);
            headers.put(HEADER_CLIENT_DEVICE_ID, SyneniaReaderApplication.getDeviceUuidString());

            return headers;
        }, Preferences::getToken);
    }

    private static PrenlyApi setupRestApi(String baseUrl, String prenlyApiUrl) {
        PrenlyRestApi api = createNonCachedApi(baseUrl);

        return createCachedApi(prenlyApiUrl, api);
    }
}
