/*
 * Archive row for one issue, wrapping its title, issue info, loading flag and download progress,
 * with the thumbnail Media read from the issue once at construction. The id depends only on the
 * title and issue ids, so it stays the same while loading, progress or thumbnail change. Equals
 * and hashCode do cover those fields, so a changed row compares unequal.
 */
package se.synenia.media.reader.screens.archive.adapter.items;

import java.util.Objects;

import androidx.annotation.Nullable;

import org.joda.time.LocalDate;

import se.synenia.media.reader.issuemanager.SyneniaIssueManager;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.model.Media;
import se.synenia.media.reader.model.Title;

public class IssueArchiveItem implements ArchiveAdapterItem {

    public final boolean isLoading;
    public final SyneniaIssueManager.DownloadProgress downloadProgress;

    private final Title title;
    private final IssueInfo issue;
    private final Media media;

    public IssueArchiveItem(Title title, IssueInfo issue, boolean isLoading,
                            SyneniaIssueManager.DownloadProgress downloadProgress) {
        this.title = title;
        this.issue = issue;
        this.isLoading = isLoading;
        this.downloadProgress = downloadProgress;

        // Reading the thumbnail here requires a non-null issue; a null thumbnail leaves the item
        // without media.
        media = issue.getThumbnail();
    }

    public long getId() {
        return Objects.hash(123_213, getIssueIdentifier());
    }

    public IssueIdentifier getIssueIdentifier() {
        return new IssueIdentifier(getTitleId(), getIssueId());
    }

    public boolean hasMedia() {
        return media != null;
    }

    public Media getMedia() {
        return media;
    }

    /**
     * Gives an empty string when there is no media, so equals and hashCode can compare thumbnails
     * by checksum.
     */
    public String getMediaChecksum() {
        if (media != null) {
            return media.getChecksum();
        }
        return "";
    }

    public int getIssueId() {
        return issue.getId();
    }

    /**
     * Taken from the issue, not the title object, so it works even when title is null.
     */
    public int getTitleId() {
        return issue.getTitleId();
    }

    public String getTitleName() {
        return title == null ? "" : title.getName();
    }

    public LocalDate getIssuePublicationDate() {
        return issue.getPublicationDate();
    }

    public String getBody() {
        return "";
    }

    /**
     * Thumbnails are compared through their checksum rather than the Media object.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IssueArchiveItem that = (IssueArchiveItem) o;
        return isLoading == that.isLoading &&
                Objects.equals(issue, that.issue) &&
                Objects.equals(title, that.title) &&
                Objects.equals(getMediaChecksum(), that.getMediaChecksum()) &&
                Objects.equals(downloadProgress, that.downloadProgress);
    }

    @Override
    public int hashCode() {
        return Objects.hash(issue, title, getMediaChecksum(), isLoading, downloadProgress);
    }
}
