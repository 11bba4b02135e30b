package se.synenia.media.reader.event;

import se.synenia.media.reader.model.ReaderSettingsValues;

/**
 * Carries the reader text settings as they are after a change in the settings dialog.
 */
public class ReaderTextSettingsChangedEvent {
    public final ReaderSettingsValues values;

    /**
     * values holds all the text settings, not only the one that changed.
     */
    public ReaderTextSettingsChangedEvent(ReaderSettingsValues values) {
        this.values = values;
    }
}
