/*
 * Supplies the context token the cached REST API needs. It keeps the token in a private
 * SharedPreferences file together with its expiry time and the user token that was current when it
 * was fetched. isTokenValid decides from those three stored values whether the cached token can be
 * reused. tokenRequester then either replays the stored token or fetches a new one and saves it;
 * requestCacheToken does the same fetch synchronously, and clear wipes the file so the next check
 * fails.
 */
package se.synenia.media.reader.api.rest;

import android.content.Context;
import android.content.SharedPreferences;

import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.prenlyapi.api.PrenlyRestApi;
import se.synenia.prenlyapi.api.model.ContextTokenTO;

import unnamed.CacheTokenManager;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.Observable;

public class ContextTokenFetcher implements CacheTokenManager.TokenFetcher {

    private static final String PREF_CONTEXT_TOKEN = "ContextToken";
    /**
     * One minute in milliseconds (60,000); tokens are treated as expired this long before their
     * real expiry.
     */
    private static final long EXPIRE_THRESHOLD = 1000 * 60 * 1;
    private static final String KEY_TOKEN = "ContextToken";
    private static final String KEY_USER_TOKEN = "UserToken";
    private static final String KEY_TOKEN_EXPIRE_DATE = "TokenExpireDate";


    private final SharedPreferences preferences;
    private final PrenlyRestApi prenlyApi;
    private final Observable<String> tokenRequester;

    public ContextTokenFetcher(PrenlyRestApi prenlyApi) {
        preferences = createPreference(SyneniaReaderApplication.getContext());
        this.prenlyApi = prenlyApi;
        // defer makes the validity check run on each subscription rather than once at
        // construction. share lets overlapping subscribers join one upstream run, so concurrent
        // callers wait on a single token request.
        tokenRequester = Observable.defer(() -> Observable.just(isTokenValid()))
                .switchMap(new Function<Boolean, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(Boolean isValid) {
                        if (isTokenValid()) {
                            return Observable.just(getCacheToken());
                        }

                        return prenlyApi.getContextToken().map(new Function<ContextTokenTO, String>() {
                            @Override
                            public String apply(ContextTokenTO contextTokenTO) {
                                saveToken(contextTokenTO);
                                return contextTokenTO.getToken();
                            }
                        });
                    }
                })
                .share();
    }

    public static void clear(Context context) {
        createPreference(context)
                .edit()
                .clear()
                .apply();
    }

    public static SharedPreferences createPreference(Context context) {
        return context.getSharedPreferences(PREF_CONTEXT_TOKEN, Context.MODE_PRIVATE);
    }


    private void saveToken(ContextTokenTO tokenTO) {
        String token = tokenTO.getToken();
        String userToken = Preferences.getToken();
        // The factor 1000L makes the product a long. A token valid for 3600 seconds that is saved
        // at time T expires at T + 3,600,000 ms.
        long expireDate = System.currentTimeMillis() + tokenTO.getExpiresInSeconds() * 1000L;
        preferences.edit()
                .putString(KEY_TOKEN, token)
                .putString(KEY_USER_TOKEN, userToken)
                .putLong(KEY_TOKEN_EXPIRE_DATE, expireDate)
                .apply();
    }

    @Override
    public String getCacheToken() {
        return preferences.getString(KEY_TOKEN, "");
    }

    public boolean isTokenValid() {
        String token = preferences.getString(KEY_TOKEN, "");
        long expireDate = preferences.getLong(KEY_TOKEN_EXPIRE_DATE, 0);

        String lastUserToken = preferences.getString(KEY_USER_TOKEN, "");
        // The saved user token must still equal the current one, so a change of user invalidates
        // the cached context token before it expires. A token expiring at T counts as valid only
        // until T minus 60,000 ms.
        boolean hasChangedUserToken = !lastUserToken.equals(Preferences.getToken());

        // We have a valid, non-empty token that has not expired
        return !token.isEmpty() &&
                System.currentTimeMillis() - (expireDate - EXPIRE_THRESHOLD) <= 0 &&
                !(hasChangedUserToken);
    }

    @Override
    public String requestCacheToken() {
        try {
            // blockingFirst blocks the calling thread until the API emits. Any exception yields
            // null and leaves the stored token untouched.
            ContextTokenTO contextTokenTO = prenlyApi.getContextToken().blockingFirst();
            saveToken(contextTokenTO);

            return contextTokenTO.getToken();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Observable<String> requestCacheTokenStream() {
        return tokenRequester;
    }

}
