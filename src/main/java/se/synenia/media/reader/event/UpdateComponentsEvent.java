package se.synenia.media.reader.event;

/**
 * Asks the start page components to reload their issues.
 */
public class UpdateComponentsEvent {
}
