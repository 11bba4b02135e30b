/*
 * Wraps one SharedPreferences key as a typed value that can be read, written or observed. A
 * DataFetcher does every read and write, and the default value is handed to it as the fallback for
 * reads. Observing emits the current value on subscription, then re-reads and emits each time that
 * key changes. This continues until disposal unregisters the change listener.
 */
package se.synenia.media.reader.utils.rxpreferences;

import android.content.SharedPreferences;

import se.synenia.media.reader.utils.rxpreferences.datafetcher.DataFetcher;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;

/**
 * Represents a preference in {@link SharedPreferences}.
 */
public class Preference<T> {
    private SharedPreferences   preferences;
    private DataFetcher<T>      dataFetcher;
    private String              key;
    private T                   defaultValue;

    /**
     * The default value is only used as a read fallback and is never written to storage.
     */
    public Preference(SharedPreferences preferences, DataFetcher<T> dataFetcher, String key,
            T defaultValue) {
        this.preferences  = preferences;
        this.dataFetcher  = dataFetcher;
        this.key          = key;
        this.defaultValue = defaultValue;
    }

    /**
     * Each call builds a new shared observable. Subscribers to one returned instance share a
     * single listener registration, but separate asObservable calls register separately.
     */
    private Observable<T> observeValue(final String key, final DataFetcher<T> dataFetcher) {
        return Observable.<T>create(emitter -> {
            PreferenceListener<T> listener = new PreferenceListener<>(dataFetcher, emitter, key,
                    defaultValue);

            // Emit the stored value first so a subscriber does not have to wait for a change to
            // learn it.
            if (!emitter.isDisposed()) {
                emitter.onNext(dataFetcher.getValue(preferences, key, defaultValue));
            }

            // SharedPreferences keeps change listeners only weakly. The cancellable lambda below
            // holds this listener, which keeps it reachable while subscribed.
            preferences.registerOnSharedPreferenceChangeListener(listener);

            // Runs on disposal. With share(), that happens when the last subscriber leaves.
            emitter.setCancellable(() -> preferences.unregisterOnSharedPreferenceChangeListener(listener));
        }).share();
    }

    /**
     * Returns an observable for the preference.
     *
     * @return An observable for the preference.
     */
    public Observable<T> asObservable() {
        return observeValue(key, dataFetcher);
    }

    /**
     * Returns the value of this preference synchronously.
     *
     * @return the value of this preference.
     */
    public T getValue() {
        // Reads from SharedPreferences on every call. Nothing is cached here.
        return dataFetcher.getValue(preferences, key, defaultValue);
    }

    /**
     * Changes the value of the preference.
     */
    public void setValue(T value) { dataFetcher.setValue(preferences, key, value); }

    /**
     * Listens for preference updates and notifies the subscriber.
     */
    public static class PreferenceListener<T>
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        private DataFetcher<T>    dataFetcher;
        private ObservableEmitter<T> emitter;
        private T                 defaultValue;
        private String            key;

        public PreferenceListener(DataFetcher<T> dataFetcher, ObservableEmitter<T> emitter,
                String key, T defaultValue) {
            this.dataFetcher  = dataFetcher;
            this.emitter      = emitter;
            this.defaultValue = defaultValue;
            this.key          = key;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            // The callback fires for changes to any key, so other keys are ignored, as is a null
            // key. The value is re-read through the fetcher so the default applies if the key was
            // removed.
            if (this.key.equals(key) && !emitter.isDisposed()) {
                emitter.onNext(dataFetcher.getValue(preferences, this.key, defaultValue));
            }
        }
    }
}
