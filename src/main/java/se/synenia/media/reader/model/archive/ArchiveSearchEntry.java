/*
 * Holds one hit from an archive search. It keeps four text fields (description, excerpt, headline,
 * type) and the issue, section, replica, article, title and media records the hit points to.
 * Values are given all at once through the full constructor, or left null by the empty one, and
 * are only read back through getters. Equality and hashing work on subsets of the fields, and
 * getIssueIdentifier combines the title id and the issue id into one identifier.
 */
package se.synenia.media.reader.model.archive;

import java.util.Objects;

import se.synenia.media.reader.model.IssueIdentifier;

public class ArchiveSearchEntry {
    private String  description;
    private String  excerpt;
    private String  headline;
    private String  type;
    private SearchIssue issue;
    private SearchSection section;

    private SearchReplica replica;
    private SearchArticle article;
    private SearchTitle   title;
    private SearchMedia   media;

    /**
     * Leaves every field null; getIssueIdentifier then throws a NullPointerException because it
     * dereferences title and issue.
     */
    public ArchiveSearchEntry() {
    }

    public ArchiveSearchEntry(String description,
                              String excerpt,
                              String headline,
                              String type,
                              SearchIssue issue,
                              SearchSection section,
                              SearchReplica replica,
                              SearchArticle article,
                              SearchTitle title,
                              SearchMedia media) {
        this.description = description;
        this.excerpt = excerpt;
        this.headline = headline;
        this.type = type;
        this.issue = issue;
        this.section = section;
        this.replica = replica;
        this.article = article;
        this.title = title;
        this.media = media;
    }

    /**
     * Compares description, excerpt, headline, type, issue, title, article and section with
     * Objects.equals, so two nulls count as a match; replica and media are not compared.
     * SearchIssue as shown does not override equals, so issues match only when both entries hold
     * the same object.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }
        final ArchiveSearchEntry entry = (ArchiveSearchEntry) other;
        return (!Objects.equals(this.description, entry.description)
                || !Objects.equals(this.excerpt, entry.excerpt)
                || !Objects.equals(this.headline, entry.headline)
                || !Objects.equals(this.type, entry.type)
                || !Objects.equals(this.issue, entry.issue)
                || !Objects.equals(this.title, entry.title)
                || !Objects.equals(this.article, entry.article)
                || !Objects.equals(this.section, entry.section)) ? false : true;
    }

    public SearchArticle getArticle() {
        return this.article;
    }

    public String getDescription() {
        return this.description;
    }

    public String getExcerpt() {
        return this.excerpt;
    }

    public String getHeadline() {
        return this.headline;
    }

    public SearchIssue getIssue() {
        return this.issue;
    }

    /**
     * Builds a new IssueIdentifier on every call from the title id and the issue id. Both title
     * and issue must be non-null, or this throws a NullPointerException.
     */
    public IssueIdentifier getIssueIdentifier() {
        return new IssueIdentifier(this.title.getId(), this.issue.getId());
    }

    public SearchMedia getMedia() {
        return this.media;
    }

    public SearchReplica getReplica() {
        return this.replica;
    }

    public SearchSection getSection() {
        return this.section;
    }

    public SearchTitle getTitle() {
        return this.title;
    }

    public String getType() {
        return this.type;
    }

    /**
     * Hashes description, excerpt, headline, type, issue, section and article, which equals also
     * compares, so equal entries always get the same hash.
     */
    public int hashCode() {
        return Objects.hash(new Object[]{this.description, this.excerpt, this.headline, this.type, this.issue, this.section, this.article});
    }

    /**
     * Lists every field except replica and media; nested records appear through their own
     * toString.
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder("ArchiveSearchResult{");
        sb.append("description='").append(this.description).append('\'');
        sb.append(", excerpt='").append(this.excerpt).append('\'');
        sb.append(", headline='").append(this.headline).append('\'');
        sb.append(", type='").append(this.type).append('\'');
        sb.append(", issue=").append(this.issue);
        sb.append(", section=").append(this.section);
        sb.append(", article=").append(this.article);
        sb.append(", title=").append(this.title);
        sb.append('}');
        return sb.toString();
    }
}
