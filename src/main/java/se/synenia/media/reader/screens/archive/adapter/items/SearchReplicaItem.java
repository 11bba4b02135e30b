/*
 * Search result row for a replica page hit, holding the issue identifier, the SearchReplica that
 * locates the hit, texts, thumbnail checksum, date and loading flag. The id combines a constant,
 * the replica's spread id and the issue identifier, so text or loading changes keep the id. Equals
 * and hashCode compare every field, including the whole replica. Page and spread numbers are read
 * from the replica on each call.
 */
package se.synenia.media.reader.screens.archive.adapter.items;

import java.util.Objects;

import androidx.annotation.Nullable;

import org.joda.time.LocalDate;

import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.archive.SearchReplica;

public class SearchReplicaItem implements ArchiveAdapterItem {
    private final IssueIdentifier issueIdentifier;
    private final String titleName; // For viewHolder to use
    private final String mediaChecksum;
    private final LocalDate publicationDate;

    public final boolean isLoading;
    private final String excerpt;
    private final SearchReplica replica;
    public final String footer;

    public SearchReplicaItem(IssueIdentifier issueIdentifier,
                             SearchReplica replica,
                             String titleName,
                             String excerpt,
                             String mediaChecksum,
                             LocalDate publicationDate,
                             String footer,
                             boolean isLoading) {
        // Both issueIdentifier and replica must be non-null, since getId and the spread and page
        // getters read through them.
        this.issueIdentifier = issueIdentifier;

        this.titleName = titleName;
        this.mediaChecksum = mediaChecksum;
        this.publicationDate = publicationDate;
        this.excerpt = excerpt;
        this.replica = replica;

        this.isLoading = isLoading;
        this.footer = footer;
    }

    /**
     * Uses the stored identifier directly and the replica's spread id, so two hits on the same
     * spread of one issue share an id even if their page numbers differ.
     */
    public long getId() {
        return Objects.hash(4113, getSpreadId(), issueIdentifier);
    }

    public IssueIdentifier getIssueIdentifier() {
        return new IssueIdentifier(getTitleId(), getIssueId());
    }

    /**
     * Null and empty checksums both mean no media, which lets ReplicaViewHolder call equals on the
     * checksum only when it is set.
     */
    public boolean hasMedia() {
        return mediaChecksum != null && !mediaChecksum.isEmpty();
    }

    public String getMediaChecksum() {
        return mediaChecksum;
    }

    public int getIssueId() {
        return issueIdentifier.getIssueId();
    }

    public int getTitleId() {
        return issueIdentifier.getTitleId();
    }

    public int getSpreadId() {
        return replica.getSpreadId();
    }

    public int getSpreadNo() {
        return replica.getSpreadNo();
    }

    public int getPageNo() {
        return replica.getPageNo();
    }

    public String getTitleName() {
        return titleName;
    }

    public LocalDate getIssuePublicationDate() {
        return publicationDate;
    }

    public LocalDate getPublicationDate() {
        return publicationDate;
    }

    public String getExcerpt() {
        return excerpt;
    }

    /**
     * Returns the excerpt, so body and excerpt are the same text for replica hits.
     */
    public String getBody() {
        return excerpt;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SearchReplicaItem that = (SearchReplicaItem) o;
        return isLoading == that.isLoading &&
                Objects.equals(issueIdentifier, that.issueIdentifier) &&
                Objects.equals(titleName, that.titleName) &&
                Objects.equals(mediaChecksum, that.mediaChecksum) &&
                Objects.equals(replica, that.replica) &&
                Objects.equals(publicationDate, that.publicationDate) &&
                Objects.equals(excerpt, that.excerpt) &&
                Objects.equals(footer, that.footer);
    }

    @Override
    public int hashCode() {
        return Objects.hash(issueIdentifier, titleName, mediaChecksum, replica, publicationDate, excerpt, footer, isLoading);
    }
}
