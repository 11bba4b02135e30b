package se.synenia.media.reader.event;

/**
 * Posted sticky when a hardware media button is released; the reader toggles speech on it.
 */
public class MediaButtonEvent {
}
