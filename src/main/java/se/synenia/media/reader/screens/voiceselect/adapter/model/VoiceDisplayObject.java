package se.synenia.media.reader.screens.voiceselect.adapter.model;

import java.util.Objects;

import se.synenia.tts.Voice;

/**
 * A row for one voice: the id that a tap reports, the name shown and whether it is the voice in
 * use.
 */
public class VoiceDisplayObject extends VoiceSelectDisplayObject {

    public final String id;
    public final CharSequence name;
    public final boolean isSelected;
    public final Voice voice;

    public VoiceDisplayObject(String id, CharSequence name, boolean isSelected, Voice voice) {
        this.id = id;
        this.name = name;
        this.isSelected = isSelected;
        this.voice = voice;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VoiceDisplayObject)) {
            return false;
        }
        VoiceDisplayObject other = (VoiceDisplayObject) o;
        // All four fields decide equality, so the same voice with a different selection state
        // counts as a different row. None of the fields may be null.
        return isSelected == other.isSelected
                && id.equals(other.id)
                && name.equals(other.name)
                && voice.equals(other.voice);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, which keeps the two consistent.
        return Objects.hash(id, name, isSelected, voice);
    }
}
