/*
 * Holds one replica-page hit from an archive search. It pairs the replica with its issue, title,
 * media, section, headline and excerpt. Fields are fixed at construction. The getters read through
 * them much as the article item's do. All seven fields take part in equality, so two hits with
 * identical data compare equal.
 */
package se.synenia.media.reader.screens.archive.datasource.items;

import java.util.Objects;

import org.joda.time.LocalDate;

import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.archive.SearchIssue;
import se.synenia.media.reader.model.archive.SearchMedia;
import se.synenia.media.reader.model.archive.SearchReplica;
import se.synenia.media.reader.model.archive.SearchSection;
import se.synenia.media.reader.model.archive.SearchTitle;

public class SearchSourceReplicaItem implements SearchSourceItem {
    private final SearchIssue issue;
    private final SearchTitle title;
    private final SearchMedia media;
    private final String excerpt;
    private final String headline;
    private final SearchSection section;
    private final SearchReplica replica;

    /**
     * replica is the second parameter even though it is assigned last, so callers must pass
     * arguments in the order (issue, replica, title, media, excerpt, headline, section).
     */
    public SearchSourceReplicaItem(SearchIssue issue, SearchReplica replica, SearchTitle title, SearchMedia media, String excerpt, String headline, SearchSection section) {
        this.issue = issue;
        this.title = title;
        this.media = media;
        this.excerpt = excerpt;
        this.headline = headline;
        this.section = section;
        this.replica = replica;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SearchSourceReplicaItem that = (SearchSourceReplicaItem) o;
        // Compares all seven fields with null-tolerant Objects.equals; keep this field set in step
        // with hashCode.
        return Objects.equals(media, that.media) && Objects.equals(
                headline,
                that.headline
        ) && Objects.equals(title, that.title) && Objects.equals(
                replica,
                that.replica
        ) && Objects.equals(issue, that.issue) && Objects.equals(
                excerpt,
                that.excerpt
        ) && Objects.equals(section, that.section);
    }

    public String getExcerpt() {
        return excerpt;
    }

    public String getHeadline() {
        return headline;
    }

    public int getIssueId() {
        return issue.getId();
    }

    public IssueIdentifier getIssueIdentifier() {
        return new IssueIdentifier(getTitleId(), getIssueId());
    }

    /**
     * Returns null when there is no media object.
     */
    public String getMediaChecksum() {
        return media == null ? null : media.getChecksum();
    }

    public LocalDate getPublicationDate() {
        return issue.getPublicationDate();
    }

    public SearchReplica getReplica() {
        return replica;
    }

    public SearchSection getSection() {
        return section;
    }

    public int getTitleId() {
        // Dereferences title without a check, so title must be non-null for this, getTitleName and
        // getIssueIdentifier.
        return title.getId();
    }

    public String getTitleName() {
        return title.getName();
    }

    public boolean hasMedia() {
        // False when media is missing or its checksum is empty; a null checksum would make isEmpty
        // throw.
        return media != null && !media.getChecksum().isEmpty();
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields equals compares, so equal replica items hash alike.
        return Objects.hash(media, headline, title, replica, issue, excerpt, section);
    }
}
