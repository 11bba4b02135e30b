/*
 * Holds one article hit from an archive search, pairing the article with its issue, title, media,
 * section, headline and excerpt. All fields are final and set once in the constructor. Callers
 * read them through getters that reach into the wrapped search models. equals and hashCode use all
 * seven fields, so two hits with identical data count as the same item.
 */
package se.synenia.media.reader.screens.archive.datasource.items;

import java.util.Objects;

import org.joda.time.LocalDate;

import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.archive.SearchArticle;
import se.synenia.media.reader.model.archive.SearchIssue;
import se.synenia.media.reader.model.archive.SearchMedia;
import se.synenia.media.reader.model.archive.SearchSection;
import se.synenia.media.reader.model.archive.SearchTitle;

public class SearchSourceArticleItem implements SearchSourceItem {
    private final SearchIssue issue;
    private final SearchArticle article;
    private final SearchTitle title;
    private final SearchMedia media;
    private final String excerpt;
    private final String headline;
    private final SearchSection section;

    public SearchSourceArticleItem(SearchIssue issue, SearchArticle article, SearchTitle title, SearchMedia media,
                                   String excerpt, String headline, SearchSection section) {
        this.issue = issue;
        this.article = article;
        this.title = title;
        this.media = media;
        this.excerpt = excerpt;
        this.headline = headline;
        this.section = section;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SearchSourceArticleItem that = (SearchSourceArticleItem) o;
        // Objects.equals tolerates nulls in any field, so items built with missing media or
        // section still compare without throwing.
        return Objects.equals(media, that.media) && Objects.equals(
                headline,
                that.headline
        ) && Objects.equals(title, that.title) && Objects.equals(
                article,
                that.article
        ) && Objects.equals(issue, that.issue) && Objects.equals(
                excerpt,
                that.excerpt
        ) && Objects.equals(section, that.section);
    }

    public SearchArticle getArticle() {
        return article;
    }

    /**
     * Calls getId on article without a null check, so this needs a non-null article; the same
     * holds for issue and title in the other id and date getters.
     */
    public int getArticleId() {
        return article.getId();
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

    /**
     * Combines the title's id with the issue's id, so it needs both title and issue to be
     * non-null.
     */
    public IssueIdentifier getIssueIdentifier() {
        return new IssueIdentifier(getTitleId(), getIssueId());
    }

    /**
     * Returns null when there is no media object, whereas the issue item uses an empty string in
     * that case.
     */
    public String getMediaChecksum() {
        return media == null ? null : media.getChecksum();
    }

    public LocalDate getPublicationDate() {
        return issue.getPublicationDate();
    }

    public SearchSection getSection() {
        return section;
    }

    public int getTitleId() {
        return title.getId();
    }

    public String getTitleName() {
        return title.getName();
    }

    /**
     * False both when media is absent and when its checksum is empty; getChecksum must not return
     * null here, or isEmpty throws.
     */
    public boolean hasMedia() {
        return media != null && !media.getChecksum().isEmpty();
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal items always produce equal
        // hashes.
        return Objects.hash(media, headline, title, article, issue, excerpt, section);
    }
}
