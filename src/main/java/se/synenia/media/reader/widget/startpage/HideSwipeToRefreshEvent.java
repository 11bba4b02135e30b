/*
 * Carries no data; subscribers react to the event type alone.
 */
package se.synenia.media.reader.widget.startpage;

public class HideSwipeToRefreshEvent {
    public HideSwipeToRefreshEvent() {}
}
