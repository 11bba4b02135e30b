package se.synenia.media.reader.net.cache;

import android.content.Context;
import android.content.SharedPreferences;

import se.synenia.media.reader.utils.StorageUtils;

/**
 * Keeps the custom strings fetched from the server in custom_content.json, and counts them as
 * fresh for fifteen minutes after they were saved.
 */
public class CacheManager {
    private static final String PREF_CACHE = "Cache";
    private static final String KEY_CUSTOM_STRINGS_UPDATED_AT = "CustomStrings_UpdatedAt";
    /**
     * Fifteen minutes in milliseconds.
     */
    private static final long CACHE_DURATION = 15 * 60 * 1000;

    private final SharedPreferences preferences;

    public CacheManager(Context context) {
        preferences = context.getSharedPreferences(PREF_CACHE, Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved custom strings, or null when none are saved or they are older than the
     * cache duration.
     */
    public String getCustomStrings() {
        long updatedAt = preferences.getLong(KEY_CUSTOM_STRINGS_UPDATED_AT, 0);
        long age = System.currentTimeMillis() - updatedAt;
        // A negative age means the clock was set back after saving, and it counts as stale. With
        // no saved time, updatedAt is 0, so the age is far past the limit.
        if (age < 0 || age > CACHE_DURATION) {
            return null;
        }
        return StorageUtils.loadCustomContent();
    }

    /**
     * The time is stamped after the content is written, so the fifteen minutes run from this save.
     */
    public void saveCustomContent(String content) {
        StorageUtils.saveCustomContent(content);
        preferences.edit().putLong(KEY_CUSTOM_STRINGS_UPDATED_AT, System.currentTimeMillis()).apply();
    }
}
