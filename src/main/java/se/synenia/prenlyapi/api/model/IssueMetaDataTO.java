/*
 * Jackson maps the issue metadata keys onto private fields that only getters expose, and unknown
 * keys are skipped.
 */
package se.synenia.prenlyapi.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Issue label, description, article count and the teasers of an issue.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueMetaDataTO {

  @JsonProperty("issue_label")
  private String issueLabel;

  @JsonProperty("issue_description")
  private String issueDescription;

  /**
   * Stays 0 when the key is missing, since an int cannot hold null.
   */
  @JsonProperty("article_count")
  private int articleCount;

  /**
   * Starts empty, but an explicit JSON null under "teasers" sets it to null, which getTeasers
   * allows for.
   */
  @JsonProperty("teasers")
  private List<TeaserTO> teasers = new ArrayList<>();

  public int getArticleCount() {
    return articleCount;
  }

  public String getIssueDescription() {
    return issueDescription;
  }

  public String getIssueLabel() {
    return issueLabel;
  }

  /**
   * Returns a copy, empty when null.
   */
  public List<TeaserTO> getTeasers() {
    if (teasers == null) {
      return new ArrayList<>();
    }
    // Callers get their own list, so changing it leaves this object's teasers unchanged.
    return new ArrayList<>(teasers);
  }
}
