/*
 * Value object for the media of a search hit. Two instances are equal exactly when their checksums
 * are equal, null included. hashCode uses the same single field.
 */
package se.synenia.media.reader.model.archive;

import java.util.Objects;

/**
 * Media of a search hit, known by its checksum.
 */
public class SearchMedia {
    private final String checksum;

    public SearchMedia(String checksum) {
        this.checksum = checksum;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Uses getClass rather than instanceof, so a subclass instance never equals a SearchMedia.
        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }
        return Objects.equals(this.checksum, ((SearchMedia) other).checksum);
    }

    public String getChecksum() {
        return this.checksum;
    }

    public int hashCode() {
        return Objects.hashCode(this.checksum);
    }
}
