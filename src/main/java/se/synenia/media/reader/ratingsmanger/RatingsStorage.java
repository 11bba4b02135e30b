package se.synenia.media.reader.ratingsmanger;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the time the rate-app prompt was last shown in private shared preferences.
 */
public class RatingsStorage {
    private static final String PREFERENCES_NAME = "RatingsStorage";
    private static final String KEY_LAST_TIME_RATE_APP_SHOWED = "LastTimeRateAppShowed";

    private final SharedPreferences preferences;

    public RatingsStorage(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Epoch milliseconds; 0 when the prompt has never been shown.
     */
    public long lastTimeRateAppShowed() {
        return preferences.getLong(KEY_LAST_TIME_RATE_APP_SHOWED, 0);
    }

    /**
     * The value is epoch milliseconds, read back by lastTimeRateAppShowed. apply() writes to disk
     * in the background, but readers see the new value at once.
     */
    public void setLastTimeRateAppShowed(long timeMillis) {
        preferences.edit()
                .putLong(KEY_LAST_TIME_RATE_APP_SHOWED, timeMillis)
                .apply();
    }
}
