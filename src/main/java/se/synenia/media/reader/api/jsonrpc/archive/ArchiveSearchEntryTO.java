/*
 * Holds one archive search hit as Jackson binds it. JSON keys map to private fields through
 * @JsonProperty, nested objects become the matching Search transfer types, and unknown keys are
 * skipped. The no-argument constructor serves deserialization, and the full constructor serves
 * direct building. getIssueIdentifier combines the nested title and issue ids. equals and toString
 * use eight of the ten fields, and hashCode uses seven.
 */
package se.synenia.media.reader.api.jsonrpc.archive;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import se.synenia.media.reader.model.IssueIdentifier;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ArchiveSearchEntryTO {
    @JsonProperty("description")
    private String description;
    @JsonProperty("excerpt")
    private String excerpt;
    @JsonProperty("headline")
    private String headline;
    @JsonProperty("type")
    private String type;
    @JsonProperty("issue")
    private SearchIssueTO issue;
    @JsonProperty("section")
    private SearchSectionTO section;
    @JsonProperty("replica")
    private SearchReplicaTO replica;
    @JsonProperty("article")
    private SearchArticleTO article;
    @JsonProperty("title")
    private SearchTitleTO title;
    @JsonProperty("media")
    private SearchMediaTO media;

    public ArchiveSearchEntryTO() { }

    public ArchiveSearchEntryTO(String description, String excerpt, String headline, String type, SearchIssueTO issue,
            SearchSectionTO section, SearchReplicaTO replica, SearchArticleTO article, SearchTitleTO title,
            SearchMediaTO media) {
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

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }
        ArchiveSearchEntryTO that = (ArchiveSearchEntryTO) o;
        // Compares eight fields with Objects.equals, so two null values match. Replica and media
        // take no part, so entries that differ only there are equal.
        return !(!Objects.equals(description, that.description)) &&
                !(!Objects.equals(excerpt, that.excerpt)) &&
                !(!Objects.equals(headline, that.headline)) &&
                !(!Objects.equals(type, that.type)) &&
                !(!Objects.equals(issue, that.issue)) &&
                !(!Objects.equals(title, that.title)) &&
                !(!Objects.equals(article, that.article)) &&
                !(!Objects.equals(section, that.section));
    }

    public SearchArticleTO getArticle() {
        return article;
    }

    public String getDescription() {
        return description;
    }

    public String getExcerpt() {
        return excerpt;
    }

    public String getHeadline() {
        return headline;
    }

    public SearchIssueTO getIssue() {
        return issue;
    }

    /**
     * Both nested objects are dereferenced, so a hit without a title or issue object throws
     * NullPointerException. Title id 4 with issue id 1200 gives IssueIdentifier(4, 1200).
     */
    public IssueIdentifier getIssueIdentifier() {
        return new IssueIdentifier(title.getId(), issue.getId());
    }

    public SearchMediaTO getMedia() {
        return media;
    }
    
    public SearchReplicaTO getReplica() {
        return replica;
    }

    public SearchSectionTO getSection() {
        return section;
    }

    public SearchTitleTO getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    @Override
    public int hashCode() {
        // Uses seven of the eight fields that equals compares, leaving out title. Equal entries
        // still hash alike, because every hashed field is also compared.
        return Objects.hash(description, excerpt, headline, type, issue, section, article);
    }

    @Override
    public String toString() {
        // Prints the same eight fields that equals compares; replica and media are left out.
        return "ArchiveSearchResult{" +
                "description='" + description + '\'' +
                ", excerpt='" + excerpt + '\'' +
                ", headline='" + headline + '\'' +
                ", type='" + type + '\'' +
                ", issue=" + issue +
                ", section=" + section +
                ", article=" + article +
                ", title=" + title +
                '}';
    }
}
