package se.synenia.prenlyapi.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.joda.time.LocalDate;

/**
 * Jackson model of a short issue reference holding the title and issue ids, the name, the
 * publication date and the thumbnail; fields default to 0 or null when their keys are missing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueSummaryTO {

  @JsonProperty("title_id")
  private int titleId = 0;
  @JsonProperty("issue_id")
  private int issueId = 0;
  @JsonProperty("issue_name")
  private String issueName = null;
  /**
   * Bound to a Joda LocalDate, which is a date with no time or zone.
   */
  @JsonProperty("publication_date")
  private LocalDate publicationDate = null;
  @JsonProperty(value = "thumbnail", required = true)
  private ThumbnailTO thumbnail = null;

  public int getIssueId() {
    return issueId;
  }

  public String getIssueName() {
    return issueName;
  }

  public LocalDate getPublicationDate() {
    return publicationDate;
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
    IssueSummaryTO that = (IssueSummaryTO) o;
    // Equality covers all five fields, comparing the objects null-safely, and hashCode hashes the
    // same five.
    return titleId == that.titleId &&
        issueId == that.issueId &&
        Objects.equals(issueName, that.issueName) &&
        Objects.equals(publicationDate, that.publicationDate) &&
        Objects.equals(thumbnail, that.thumbnail);
  }

  @Override
  public int hashCode() {
    return Objects.hash(titleId, issueId, issueName, publicationDate, thumbnail);
  }
}
