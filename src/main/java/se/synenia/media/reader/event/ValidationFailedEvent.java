/*
 * Holds the message describing a failed validation.
 */
package se.synenia.media.reader.event;

public class ValidationFailedEvent {
    public final String mMessage;

    public ValidationFailedEvent(String message) {
        mMessage = message;
    }
}
