package se.synenia.media.reader.widget.startpage;

/**
 * Posted when a start page component's progress may have changed. The component is null for the
 * event StartPageView posts once all parts are created.
 */
public class ComponentProgressEvent {
    /**
     * Null only for the all-parts-created event, so handlers must test for it.
     */
    public final StartPageProgressComponent component;

    public ComponentProgressEvent(StartPageProgressComponent component) {
        this.component = component;
    }
}
