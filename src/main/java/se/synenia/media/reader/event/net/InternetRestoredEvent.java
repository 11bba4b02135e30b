package se.synenia.media.reader.event.net;

/**
 * Posted when the network connection is back.
 */
public class InternetRestoredEvent {
}
