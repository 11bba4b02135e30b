/*
 * Jackson model of a full issue: ids, name, slug, modification time, publication date, thumbnail,
 * and lists of parts, main issues and insert issues. The list getters hand out copies, so the
 * stored lists cannot be changed through them.
 */
package se.synenia.prenlyapi.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueTO {

  @JsonProperty("id")
  private int id;
  /**
   * Stays -1 when title_id is absent, while id falls back to 0.
   */
  @JsonProperty("title_id")
  private int titleId = -1;
  @JsonProperty("name")
  private String name;
  @JsonProperty("slug")
  private String slug;
  /**
   * A Joda DateTime keeps the time and zone, whereas the publication date below is a date only.
   */
  @JsonProperty("last_modified")
  private DateTime lastModified;
  @JsonProperty("publication_date")
  private LocalDate publicationDate;
  @JsonProperty(value = "thumbnail", required = false)
  private ThumbnailTO thumbnail;
  @JsonProperty("parts")
  private List<IssuePartTO> parts = new ArrayList<>();;
  @JsonProperty("main_issues")
  private List<IssueSummaryTO> mainIssues = new ArrayList<>();;
  @JsonProperty("insert_issues")
  private List<IssueSummaryTO> insertIssues = new ArrayList<>();;

  public int getId() {
    return id;
  }

  /**
   * Returns an empty list if the JSON set insert_issues to null, otherwise a shallow copy in which
   * the IssueSummaryTO elements themselves are shared.
   */
  public List<IssueSummaryTO> getInsertIssues() {
    if (insertIssues == null) {
      return new ArrayList<>();
    }
    return new ArrayList<>(insertIssues);
  }

  public DateTime getLastModified() {
    return lastModified;
  }

  public List<IssueSummaryTO> getMainIssues() {
    if (mainIssues == null) {
      return new ArrayList<>();
    }
    return new ArrayList<>(mainIssues);
  }

  public String getName() {
    return name;
  }

  /**
   * Follows the same null-to-empty and copy rule as the other list getters.
   */
  public List<IssuePartTO> getParts() {
    if (parts == null) {
      return new ArrayList<>();
    }
    return new ArrayList<>(parts);
  }

  public LocalDate getPublicationDate() {
    return publicationDate;
  }

  public String getSlug() {
    return slug;
  }

  public ThumbnailTO getThumbnail() {
    return thumbnail;
  }

  public int getTitleId() {
    return titleId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    IssueTO issueTO = (IssueTO) o;
    // Compares every field except lastModified, so two issues that differ only in modification
    // time are equal.
    return id == issueTO.id && titleId == issueTO.titleId && Objects.equals(name, issueTO.name) && Objects.equals(slug, issueTO.slug) && Objects.equals(publicationDate, issueTO.publicationDate) && Objects.equals(thumbnail, issueTO.thumbnail) && Objects.equals(parts, issueTO.parts) && Objects.equals(mainIssues, issueTO.mainIssues) && Objects.equals(insertIssues, issueTO.insertIssues);
  }


  @Override
  public int hashCode() {
    // Hashes the same fields as equals, again leaving out lastModified.
    return Objects.hash(id, titleId, name, slug, publicationDate, thumbnail, parts, mainIssues, insertIssues);
  }
}
