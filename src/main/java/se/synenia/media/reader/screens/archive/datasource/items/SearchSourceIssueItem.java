/*
 * Wraps a Title and an IssueInfo as a whole-issue search entry. The issue's thumbnail checksum is
 * worked out once, in the constructor. Ids, publication date and body text come either from that
 * cached checksum or from the wrapped issue.
 */
package se.synenia.media.reader.screens.archive.datasource.items;

import java.util.Objects;

import org.joda.time.LocalDate;

import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.model.Media;
import se.synenia.media.reader.model.Title;

public class SearchSourceIssueItem implements SearchSourceItem {
    private final Title title;
    private final IssueInfo issue;
    private final String mediaChecksum;

    public SearchSourceIssueItem(Title title, IssueInfo issue) {
        this.title = title;
        this.issue = issue;
        Media thumbnail = issue.getThumbnail();
        // When the thumbnail or its checksum is null, this stores an empty string, so
        // mediaChecksum is never null and hasMedia can call isEmpty safely.
        String checksum = thumbnail == null ? null : issue.getThumbnail().getChecksum();
        this.mediaChecksum = checksum == null ? "" : checksum;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SearchSourceIssueItem that = (SearchSourceIssueItem) o;
        return Objects.equals(issue, that.issue) && Objects.equals(title, that.title) && Objects.equals(
                mediaChecksum,
                that.mediaChecksum
        );
    }

    /**
     * Issue entries carry no text body, so this always returns an empty string.
     */
    public String getBody() {
        return "";
    }

    public IssueInfo getIssue() {
        return issue;
    }

    public int getIssueId() {
        return issue.getId();
    }

    public IssueIdentifier getIssueIdentifier() {
        return new IssueIdentifier(getTitleId(), getIssueId());
    }

    public LocalDate getIssuePublicationDate() {
        return issue.getPublicationDate();
    }

    public String getMediaChecksum() {
        return mediaChecksum;
    }

    public Title getTitle() {
        return title;
    }

    /**
     * Takes the title id from the issue rather than the title, so it works even when title is
     * null.
     */
    public int getTitleId() {
        return issue.getTitleId();
    }

    public String getTitleName() {
        // A null title yields an empty name instead of throwing.
        return title == null ? "" : title.getName();
    }

    public boolean hasMedia() {
        return !mediaChecksum.isEmpty();
    }

    @Override
    public int hashCode() {
        return Objects.hash(issue, title, mediaChecksum);
    }


}
