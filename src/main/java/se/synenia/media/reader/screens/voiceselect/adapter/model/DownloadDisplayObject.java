package se.synenia.media.reader.screens.voiceselect.adapter.model;

/**
 * The row shown while new voices are downloading. It carries nothing, so all such rows are equal.
 */
public class DownloadDisplayObject extends VoiceSelectDisplayObject {

    @Override
    public boolean equals(Object o) {
        // Any other DownloadDisplayObject is equal, whatever its identity, because the row carries
        // no data.
        return o instanceof DownloadDisplayObject;
    }

    @Override
    public int hashCode() {
        // One fixed value for every instance, matching equals.
        return DownloadDisplayObject.class.hashCode();
    }
}
