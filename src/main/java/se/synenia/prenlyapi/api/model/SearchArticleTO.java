/*
 * Holds the article part of a search hit as read from JSON, with int fields that stay 0 when their
 * key is missing, and compares hits by value over all five fields.
 */
package se.synenia.prenlyapi.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Article part of a search hit: ids, where it stands in the replica, and its authors.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchArticleTO {

  @JsonProperty("id")
  private int id;

  @JsonProperty("article_version_id")
  private int articleVersionId;

  @JsonProperty("spread_no")
  private int spreadNo;

  @JsonProperty("page_no")
  private int pageNo;

  /**
   * Null when the key is missing, and both getAuthors and equals allow for that.
   */
  @JsonProperty("authors")
  private List<String> authors;

  public int getArticleVersionId() {
    return articleVersionId;
  }

  /**
   * Returns a copy, empty when null.
   */
  public List<String> getAuthors() {
    if (authors == null) {
      return new ArrayList<>();
    }
    // A copy, so callers can sort or edit it without touching this hit.
    return new ArrayList<>(authors);
  }

  public int getId() {
    return id;
  }

  public int getPageNo() {
    return pageNo;
  }

  public int getSpreadNo() {
    return spreadNo;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    SearchArticleTO that = (SearchArticleTO) o;
    // A null authors list equals only another null list and not an empty one, even though
    // getAuthors returns an empty list for both.
    return id == that.id
        && articleVersionId == that.articleVersionId
        && spreadNo == that.spreadNo
        && pageNo == that.pageNo
        && Objects.equals(authors, that.authors);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields as equals, so equal hits hash alike.
    return Objects.hash(id, articleVersionId, spreadNo, pageNo, authors);
  }
}
