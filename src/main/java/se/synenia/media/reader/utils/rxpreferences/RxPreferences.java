package se.synenia.media.reader.utils.rxpreferences;

import android.content.SharedPreferences;

import java.util.Set;

import se.synenia.media.reader.utils.rxpreferences.datafetcher.BooleanDataFetcher;
import se.synenia.media.reader.utils.rxpreferences.datafetcher.DataFetcher;
import se.synenia.media.reader.utils.rxpreferences.datafetcher.FloatDataFetcher;
import se.synenia.media.reader.utils.rxpreferences.datafetcher.IntDataFetcher;
import se.synenia.media.reader.utils.rxpreferences.datafetcher.StringDataFetcher;

/**
 * Provider class that wraps {@link SharedPreferences} with an RxJava layer.
 */
public class RxPreferences {
    private SharedPreferences preferences;

    public RxPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Gets a {@link Preference} for a {@link Boolean} value.
     *
     * @param key the preference key
     * @param defaultValue value used when the preference is not set
     * @return A {@link Preference}.
     */
    public Preference<Boolean> getBoolean(String key, boolean defaultValue) {
        return new Preference<>(preferences, new BooleanDataFetcher(), key, defaultValue);
    }

    /**
     * Gets a {@link Preference} for a {@link Float} value.
     *
     * @param key the preference key
     * @param defaultValue value used when the preference is not set
     * @return A {@link Preference}.
     */
    public Preference<Float> getFloat(String key, float defaultValue) {
        return new Preference<>(preferences, new FloatDataFetcher(), key, defaultValue);
    }

    /**
     * Gets a {@link Preference} for an {@link Integer} value.
     *
     * @param key the preference key
     * @param defaultValue value used when the preference is not set
     * @return A {@link Preference}.
     */
    public Preference<Integer> getInt(String key, int defaultValue) {
        return new Preference<>(preferences, new IntDataFetcher(), key, defaultValue);
    }

    /**
     * Gets a {@link Preference} for a {@link String} value.
     *
     * @param key the preference key
     * @param defaultValue value used when the preference is not set
     * @return A {@link Preference}.
     */
    public Preference<String> getString(String key, String defaultValue) {
        return new Preference<>(preferences, new StringDataFetcher(), key, defaultValue);
    }

    /**
     * Gets a {@link Preference} for a {@link Set} of strings.
     *
     * @param key the preference key
     * @param defaultValue value used when the preference is not set
     * @return A {@link Preference}.
     */
    public Preference<Set<String>> getStringSet(String key, Set<String> defaultValue) {
        return new Preference<>(preferences, new StringSetDataFetcher(), key, defaultValue);
    }

    /**
     * Has a private constructor, so only RxPreferences can create one; each getStringSet call
     * makes a new fetcher.
     */
    public static class StringSetDataFetcher implements DataFetcher<Set<String>> {
        private StringSetDataFetcher() {}

        @Override
        public Set<String> getValue(SharedPreferences prefs, String key, Set<String> defaultValue) {
            // Returns the set held by SharedPreferences; callers should copy it before making
            // changes.
            return prefs.getStringSet(key, defaultValue);
        }

        @Override
        public void setValue(SharedPreferences prefs, String key, Set<String> value) {
            SharedPreferences.Editor editor = prefs.edit();
            // Passing null removes the key, so later reads return the preference's defaultValue.
            if (value != null) {
                editor.putStringSet(key, value);
            } else {
                editor.remove(key);
            }
            // apply() writes asynchronously, so a read right after may race with disk, but the
            // in-memory value and listeners update at once.
            editor.apply();
        }
    }
}
