/*
 * Read-only model of one archive search hit. Jackson fills the private fields from the named JSON
 * keys and ignores unknown keys, and the getters expose the values. The nested issue, section,
 * article, title, media and replica objects hold the parts of the hit, and each stays null when
 * its key is absent.
 */
package se.synenia.prenlyapi.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ArchiveSearchEntryTO {

  @JsonProperty("description")
  private String description;

  @JsonProperty("excerpt")
  private String excerpt;

  @JsonProperty("headline")
  private String headline;

  /**
   * Kept as the raw string from the JSON; no set of allowed values is checked here.
   */
  @JsonProperty("type")
  private String type;

  @JsonProperty("issue")
  private SearchIssueTO issue;

  @JsonProperty("section")
  private SearchSectionTO section;

  @JsonProperty("article")
  private SearchArticleTO article;

  @JsonProperty("title")
  private SearchTitleTO title;

  @JsonProperty("media")
  private SearchMediaTO media;

  @JsonProperty("replica")
  private SearchReplicaTO replica;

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

  /**
   * Compares the text fields and the issue, title, article and section objects with
   * Objects.equals, so a null field matches only another null.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ArchiveSearchEntryTO that = (ArchiveSearchEntryTO) o;
    return  Objects.equals(description, that.description)
            && Objects.equals(excerpt, that.excerpt)
            && Objects.equals(headline, that.headline)
            && Objects.equals(type, that.type)
            && Objects.equals(issue, that.issue)
            && Objects.equals(title, that.title)
            && Objects.equals(article, that.article)
            && Objects.equals(section, that.section);
  }

  @Override
  public int hashCode() {
    // Combines description, excerpt, headline, type, issue, section and article, so objects that
    // are equal under equals share these values and get the same hash.
    return Objects.hash(description, excerpt, headline, type,  issue, section, article);
  }

  @Override
  public String toString() {
    // Nested objects appear through their own toString output.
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
