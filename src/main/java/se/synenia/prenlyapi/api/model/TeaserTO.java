package se.synenia.prenlyapi.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A teaser of an issue: the article it points at and its headline.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TeaserTO {

  /**
   * Kept as a string, unlike the int ids elsewhere in these models.
   */
  @JsonProperty("article_id")
  private String articleId;

  @JsonProperty("headline")
  private String headline;

  public String getArticleId() {
    return articleId;
  }

  public String getHeadline() {
    return headline;
  }
}
