/*
 * Stores Strings in SharedPreferences; unlike the boolean, float and int fetchers it needs no
 * check for the key, as getString takes a null default directly.
 */
package se.synenia.media.reader.utils.rxpreferences.datafetcher;

import android.content.SharedPreferences;

/**
 * {@link DataFetcher} for {@link String} values.
 */
public class StringDataFetcher implements DataFetcher<String> {

    @Override
    public String getValue(SharedPreferences prefs, String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    @Override
    public void setValue(SharedPreferences prefs, String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value != null) {
            editor.putString(key, value);
        } else {
            // Null removes the key, so the next read returns the caller's default.
            editor.remove(key);
        }
        editor.apply();
    }
}
