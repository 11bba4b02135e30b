package se.synenia.media.reader.thread;

/**
 * Receives the events of one EventBus subscription.
 */
public interface EventCallback<EventType> {
    /**
     * Called with each event the subscription receives.
     */
    void onEvent(EventType event);
}
