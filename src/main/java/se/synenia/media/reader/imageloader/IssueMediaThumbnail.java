/*
 * Immutable pair of an issue identifier and a media item, used as a Glide model.
 */
package se.synenia.media.reader.imageloader;

import java.util.Objects;

import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.Media;

public class IssueMediaThumbnail {
    public final Media media;
    public final IssueIdentifier issueIdentifier;

    public IssueMediaThumbnail(IssueIdentifier issueIdentifier, Media media) {
        this.issueIdentifier = issueIdentifier;
        this.media = media;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IssueMediaThumbnail that = (IssueMediaThumbnail) o;
        // Value equality over both fields matters because MediaLoader wraps this object in an
        // ObjectKey, so equal pairs share one cache entry; two null fields also compare equal.
        return Objects.equals(issueIdentifier, that.issueIdentifier) &&
                Objects.equals(media, that.media);
    }

    @Override
    public int hashCode() {
        return Objects.hash(issueIdentifier, media);
    }
}
