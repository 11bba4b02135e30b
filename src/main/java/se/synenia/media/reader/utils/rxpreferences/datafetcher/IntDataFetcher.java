/*
 * Stores nullable Integers in SharedPreferences, using whether the key exists to tell a stored
 * value from a missing one, since getInt alone cannot return null.
 */
package se.synenia.media.reader.utils.rxpreferences.datafetcher;

import android.content.SharedPreferences;

/**
 * {@link DataFetcher} for {@link Integer} values.
 */
public class IntDataFetcher implements DataFetcher<Integer> {

    @Override
    public Integer getValue(SharedPreferences prefs, String key, Integer defaultValue) {
        // A missing key gives defaultValue, null included.
        if (!prefs.contains(key)) {
            return defaultValue;
        }
        // The key exists here, so the fallback 0 is never returned.
        return prefs.getInt(key, 0);
    }

    @Override
    public void setValue(SharedPreferences prefs, String key, Integer value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value != null) {
            editor.putInt(key, value);
        } else {
            // Removing the key makes later reads return the caller's default.
            editor.remove(key);
        }
        editor.apply();
    }
}
