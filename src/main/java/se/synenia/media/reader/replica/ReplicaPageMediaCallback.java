package se.synenia.media.reader.replica;

/**
 * A ReplicaPageCallback for callers that only want the page media, not the spread brackets.
 */
public abstract class ReplicaPageMediaCallback implements ReplicaPageCallback {

    /**
     * Spread start and end are ignored, so subclasses implement only the page callbacks.
     */
    @Override
    public void onNewSpread() {
    }

    @Override
    public void onEndSpread() {
    }

}
