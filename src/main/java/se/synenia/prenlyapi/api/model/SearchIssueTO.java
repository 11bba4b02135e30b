/*
 * Jackson model of the issue part of an archive search hit: its id, publication date and
 * default_view string, with unknown keys ignored.
 */
package se.synenia.prenlyapi.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.LocalDate;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchIssueTO {

  @JsonProperty("default_view")
  private String defaultView;

  /**
   * Falls back to 0 when id is absent.
   */
  @JsonProperty("id")
  private int id;

  @JsonProperty("publication_date")
  private LocalDate publicationDate;

  public String getDefaultView() {
    return defaultView;
  }

  public int getId() {
    return id;
  }

  public LocalDate getPublicationDate() {
    return publicationDate;
  }
}
