/*
 * Pairs an article id with its headline, read from the article_id and headline JSON keys. Unknown
 * keys are skipped.
 */
package se.synenia.media.reader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Teaser {
  @JsonProperty("article_id")
  private String mArticleId;

  @JsonProperty("headline")
  private String mHeadline;

  /**
   * Jackson uses this no-argument constructor to create the object before filling the annotated
   * fields.
   */
  public Teaser() {
  }

  public Teaser(String articleId, String headline) {
    mArticleId = articleId;
    mHeadline = headline;
  }

  public String getArticleId() {
    return mArticleId;
  }

  public String getHeadline() {
    return mHeadline;
  }

  public void setArticleId(String articleId) {
    mArticleId = articleId;
  }

  public void setHeadline(String headline) {
    mHeadline = headline;
  }

}
