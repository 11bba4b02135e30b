/*
 * Signals that an issue was fetched, and offers a static helper as the only way to create and post
 * one.
 */
package se.synenia.media.reader.event;

import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.thread.EventBus;

public class IssueFetchedEvent {
    public final IssueIdentifier mIssueIdentifier;

    private IssueFetchedEvent(IssueIdentifier issueIdentifier) {
        this.mIssueIdentifier = issueIdentifier;
    }

    public static void post(IssueIdentifier issueIdentifier) {
        EventBus eventBus = EventBus.getDefault();
        IssueFetchedEvent event = new IssueFetchedEvent(issueIdentifier);
        // When no subscriber exists for this class, the event is still created but never posted.
        if (eventBus.hasSubscriberForEvent(IssueFetchedEvent.class)) {
            eventBus.post(event);
        }
    }
}
