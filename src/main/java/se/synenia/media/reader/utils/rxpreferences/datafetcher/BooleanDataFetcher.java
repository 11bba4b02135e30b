/*
 * Stores nullable Booleans in SharedPreferences, using whether the key exists to tell a stored
 * value from a missing one, since getBoolean alone cannot return null.
 */
package se.synenia.media.reader.utils.rxpreferences.datafetcher;

import android.content.SharedPreferences;

/**
 * {@link DataFetcher} for {@link Boolean} values.
 */
public class BooleanDataFetcher implements DataFetcher<Boolean> {

    @Override
    public Boolean getValue(SharedPreferences prefs, String key, Boolean defaultValue) {
        // A missing key gives defaultValue, null included.
        if (!prefs.contains(key)) {
            return defaultValue;
        }
        // The key exists here, so the fallback false is never returned.
        return prefs.getBoolean(key, false);
    }

    @Override
    public void setValue(SharedPreferences prefs, String key, Boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value != null) {
            editor.putBoolean(key, value);
        } else {
            // Removing the key makes later reads return the caller's default.
            editor.remove(key);
        }
        editor.apply();
    }
}
