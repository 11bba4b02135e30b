package se.synenia.media.reader.utils.rxpreferences.datafetcher;

import android.content.SharedPreferences;

/**
 * Reads and writes one type of value in {@link SharedPreferences}.
 */
public interface DataFetcher<T> {
    /**
     * Returns defaultValue, which may be null, when the key is missing.
     */
    T getValue(SharedPreferences prefs, String key, T defaultValue);

    /**
     * A null value removes the key.
     */
    void setValue(SharedPreferences prefs, String key, T value);
}
