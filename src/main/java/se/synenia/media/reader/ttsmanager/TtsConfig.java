package se.synenia.media.reader.ttsmanager;

public class TtsConfig {
    /**
     * Returns whether the page for choosing between multiple voices for one language is offered.
     * Currently always disabled.
     */
    static public boolean isVoiceSelectPageEnabled() {
        // The voice selection page is never shown; the constant result gates all callers.
        return false;
    }
}
