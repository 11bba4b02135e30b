/*
 * Event that carries a TitleGroupDataSource to subscribers of the default EventBus. The
 * constructor is private, so instances come only from post, and only when someone is listening.
 */
package se.synenia.media.reader.event;

import se.synenia.media.reader.database.TitleGroupDataSource;
import se.synenia.media.reader.thread.EventBus;

public class TitleGroupDataSourceUpdatedEvent {
    public final TitleGroupDataSource dataSource;

    private TitleGroupDataSourceUpdatedEvent(TitleGroupDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Posted only when someone subscribes to TitleGroupDataSourceUpdatedEvent, otherwise dropped.
     */
    public static void post(TitleGroupDataSource dataSource) {
        EventBus eventBus = EventBus.getDefault();
        // With no subscriber, no event object is built and nothing is posted.
        if (eventBus.hasSubscriberForEvent(TitleGroupDataSourceUpdatedEvent.class)) {
            eventBus.post(new TitleGroupDataSourceUpdatedEvent(dataSource));
        }
    }
}
