package se.synenia.media.reader.event;

/**
 * Posted when push notifications were registered or unregistered; isSilent tells the silent
 * (automatic download) push apart from the visible one.
 */
public class NotificationStatusChangedEvent {
    public final boolean isActivated;
    public final boolean isSilent;

    /**
     * Both fields are final and describe one registration change.
     */
    public NotificationStatusChangedEvent(boolean isActivated, boolean isSilent) {
        this.isActivated = isActivated;
        this.isSilent = isSilent;
    }
}
