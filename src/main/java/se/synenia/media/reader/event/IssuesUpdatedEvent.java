/*
 * Bundles a data source with the ids of issues that were updated. The private constructor means
 * instances come only from post, which sends the event on the default bus.
 */
package se.synenia.media.reader.event;

import java.util.List;

import se.synenia.media.reader.database.IssueComponentDataSource;
import se.synenia.media.reader.thread.EventBus;

public class IssuesUpdatedEvent {
    public final IssueComponentDataSource dataSource;
    public final List<Integer> updatedIssues;

    private IssuesUpdatedEvent(IssueComponentDataSource dataSource, List<Integer> updatedIssues) {
        this.dataSource = dataSource;
        this.updatedIssues = updatedIssues;
    }

    /**
     * The event is always built, but it is posted only when some subscriber is registered for
     * IssuesUpdatedEvent.
     */
    public static void post(IssueComponentDataSource dataSource, List<Integer> updatedIssues) {
        EventBus eventBus = EventBus.getDefault();
        IssuesUpdatedEvent event = new IssuesUpdatedEvent(dataSource, updatedIssues);
        if (eventBus.hasSubscriberForEvent(IssuesUpdatedEvent.class)) {
            eventBus.post(event);
        }
    }
}
