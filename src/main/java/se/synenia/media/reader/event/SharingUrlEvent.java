package se.synenia.media.reader.event;

/**
 * Holds the share link fetched for an article or spread.
 */
public class SharingUrlEvent {
    private final String url;

    public SharingUrlEvent(String url) {
        this.url = url;
    }

    /**
     * Returned as received, since the event never changes it.
     */
    public String getUrl() {
        return url;
    }
}
