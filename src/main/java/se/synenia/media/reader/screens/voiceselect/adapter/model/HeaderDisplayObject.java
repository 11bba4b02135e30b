/*
 * Header row of the voice-select list whose equals and hashCode both come from the text alone, so
 * two headers with equal text count as the same row.
 */
package se.synenia.media.reader.screens.voiceselect.adapter.model;

/**
 * A header row with a text.
 */
public class HeaderDisplayObject extends VoiceSelectDisplayObject {

    private final CharSequence text;

    public HeaderDisplayObject(CharSequence text) {
        this.text = text;
    }

    public CharSequence getText() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof HeaderDisplayObject)) {
            return false;
        }
        // The text must not be null, since both equals and hashCode call methods on it.
        return text.equals(((HeaderDisplayObject) o).text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }
}
