/*
 * Keeps the app configuration as stored JSON and refreshes it from the content API, stamping each
 * successful refresh time in a private "Cache" preference file. requestAppConfiguration is the
 * main entry: on an io thread it first emits the stored copy, then fetches online when forced,
 * when the stamp is over fifteen minutes old, or when nothing is stored. A successful online fetch
 * clears the context token, saves the JSON, updates the stamp, rebuilds the API router from the
 * new config and stores the sharing flag. setup builds the router from the stored copy only, and
 * setCacheAsStale zeroes the stamp so the next request fetches online.
 */
package se.synenia.media.reader.appconfigurationmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.api.ApiFactory;
import se.synenia.media.reader.api.rest.ContextTokenFetcher;
import se.synenia.media.reader.api.router.PrenlyApiRouter;
import se.synenia.media.reader.job.fetchappconfiguration.AppConfigResult;
import se.synenia.media.reader.model.AppConfig;
import se.synenia.media.reader.net.SyneniaContentApi;
import se.synenia.media.reader.utils.ConnectivityUtils;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.StorageUtils;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class AppConfigurationManager {

    private static final String TAG = "AppConfigurationManager";
    private static final String PREF_CACHE = "Cache";
    private static final String KEY_APP_CONFIG_UPDATED_AT = "AppConfig_UpdatedAt";
    /**
     * 15 * 60 * 1000 = 900000 ms, compared against the age of the stored stamp in
     * requestAppConfiguration.
     */
    private static final long CACHE_DURATION = 15 * 60 * 1000;

    /**
     * Reads the application context when the singleton is constructed, not lazily.
     */
    private final SharedPreferences preferences = SyneniaReaderApplication.getContext()
            .getSharedPreferences(PREF_CACHE, Context.MODE_PRIVATE);

    private static AppConfigurationManager instance;

    private AppConfigurationManager() {
    }

    /**
     * Returns null with no network, on an unsuccessful response, or on any exception, which is
     * logged instead of thrown, so callers only ever see null on failure.
     */
    private AppConfig fetchOnline() {
        try {
            if (!ConnectivityUtils.isConnectedToInternet()) {
                return null;
            }

            // if fetchOnline is executed, then currently set token may no longer be valid
            JSONRPC2Response response = SyneniaContentApi.requestAppConfiguration();
            if (response.indicatesSuccess()) {
                // The token is cleared only after a successful response, so a failed request keeps
                // the current token.
                ContextTokenFetcher.clear(SyneniaReaderApplication.getContext());

                String json = response.getResult().toString();
                // The raw JSON is saved before parsing, so fetchOffline later reads exactly what
                // the server sent.
                StorageUtils.saveAppConfig(json);

                AppConfig appConfig = AppConfig.fromJson(json);
                // The stamp and router are refreshed whether or not fromJson produced a config;
                // only the sharing flag below is guarded by the null check.
                updateCacheDate();
                updateApi(appConfig);

                if (appConfig != null) {
                    Preferences.setSharingEnabled(appConfig.isSharingEnabled);
                }

                return appConfig;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Synchronized so concurrent first calls still create one shared instance.
     */
    public static synchronized AppConfigurationManager getInstance() {
        if (instance == null) {
            instance = new AppConfigurationManager();
        }

        return instance;
    }

    private void updateApi(AppConfig appConfig) {
        PrenlyApiRouter.getInstance().setup(ApiFactory.createApi(appConfig));
    }

    private void updateCacheDate() {
        preferences.edit().putLong(KEY_APP_CONFIG_UPDATED_AT, System.currentTimeMillis()).apply();
    }

    /**
     * Reads only local storage; returns null when nothing is stored or the stored JSON fails to
     * parse, with the error logged.
     */
    public AppConfig fetchOffline() {
        AppConfig appConfig = null;
        try {
            String json = StorageUtils.loadAppConfig();
            if (json == null) {
                return null;
            }

            appConfig = AppConfig.fromJson(json);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return appConfig;
    }

    /**
     * Emits up to two results: the stored config flagged false, then the online result flagged
     * true. The online result may carry a null config, since fetchOnline returns null instead of
     * throwing. Example: a stamp written 20 minutes ago gives 1200000 ms > 900000, so a fetch runs
     * even though a stored copy was emitted.
     */
    public Observable<AppConfigResult> requestAppConfiguration(final boolean forceFetch) {
        return Observable.<AppConfigResult>create(emitter -> {
            AppConfig cachedAppConfig = fetchOffline();
            if (cachedAppConfig != null) {
                emitter.onNext(new AppConfigResult(false, cachedAppConfig));
            }

            long cacheDate = preferences.getLong(KEY_APP_CONFIG_UPDATED_AT, 0);
            // A missing stamp defaults to 0 and so counts as stale; Math.abs also treats a stamp
            // more than fifteen minutes in the future as stale.
            boolean cacheStale = Math.abs(System.currentTimeMillis() - cacheDate) > CACHE_DURATION;
            if (forceFetch || cacheStale || (cachedAppConfig == null)) {
                try {
                    AppConfig appConfig = fetchOnline();
                    emitter.onNext(new AppConfigResult(true, appConfig));
                } catch (Exception e) {
                    Log.e(TAG, "Error requesting app config", e);
                }
            }

            emitter.onComplete();
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Only the stamp is reset; the stored JSON stays, so the next request still emits it first and
     * then fetches online.
     */
    public void setCacheAsStale() {
        preferences.edit().putLong(KEY_APP_CONFIG_UPDATED_AT, 0).apply();
    }

    public void setup() {
        // Uses the stored copy only; with nothing stored, createApi receives null.
        PrenlyApiRouter.getInstance().setup(ApiFactory.createApi(fetchOffline()));
    }
}
