/*
 * Announces fetched media, flagged by whether it was already present. It lets subscribers test by
 * checksum whether the event concerns a given item.
 */
package se.synenia.media.reader.event;

import se.synenia.media.reader.model.Media;
import se.synenia.media.reader.thread.EventBus;

public class MediaFetchedEvent {
    private final Media mMedia;
    private final boolean mAlreadyPresent;

    private MediaFetchedEvent(Media media, boolean alreadyPresent) {
        mMedia = media;
        mAlreadyPresent = alreadyPresent;
    }

    public static void post(Media media, boolean alreadyPresent) {
        EventBus eventBus = EventBus.getDefault();
        // The event is built only when a subscriber exists, so no object is created if nobody
        // listens.
        if (eventBus.hasSubscriberForEvent(MediaFetchedEvent.class)) {
            final MediaFetchedEvent event = new MediaFetchedEvent(media, alreadyPresent);
            eventBus.post(event);
        }
    }

    /**
     * Matches on checksum equality, and returns false if either the argument or the stored media
     * is null.
     */
    public boolean concerning(String checksum) {
        if (checksum != null && mMedia != null) {
            return mMedia.getChecksum().equals(checksum);
        }
        return false;
    }

    /**
     * Compares the two media objects' checksums rather than their identity, so distinct objects
     * with equal checksums match.
     */
    public boolean concerning(Media media) {
        if (media != null && mMedia != null) {
            return mMedia.getChecksum().equals(media.getChecksum());
        }
        return false;
    }

    public boolean getAlreadyPresent() {
        return mAlreadyPresent;
    }

    public Media getMedia() {
        return mMedia;
    }
}
