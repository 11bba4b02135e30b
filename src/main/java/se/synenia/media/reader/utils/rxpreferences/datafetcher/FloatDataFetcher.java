/*
 * Stores nullable Floats in SharedPreferences, using whether the key exists to tell a stored value
 * from a missing one, since getFloat alone cannot return null.
 */
package se.synenia.media.reader.utils.rxpreferences.datafetcher;

import android.content.SharedPreferences;

/**
 * {@link DataFetcher} for {@link Float} values.
 */
public class FloatDataFetcher implements DataFetcher<Float> {

    @Override
    public Float getValue(SharedPreferences prefs, String key, Float defaultValue) {
        // A missing key gives defaultValue, null included.
        if (!prefs.contains(key)) {
            return defaultValue;
        }
        // The key exists here, so the fallback 0f is never returned.
        return prefs.getFloat(key, 0f);
    }

    @Override
    public void setValue(SharedPreferences prefs, String key, Float value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value != null) {
            editor.putFloat(key, value);
        } else {
            // Removing the key makes later reads return the caller's default.
            editor.remove(key);
        }
        editor.apply();
    }
}
