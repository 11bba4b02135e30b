package se.synenia.media.reader.screens.voiceselect.adapter.model;

/**
 * A row of the voice-select list.
 */
public abstract class VoiceSelectDisplayObject {
}
