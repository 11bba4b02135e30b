/*
 * Unwraps the "meta" object of a response into an IssueMetaDataTO, and unknown keys are skipped.
 */
package se.synenia.prenlyapi.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Wraps the metadata of one issue.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueMetaDataResponseTO {

  @JsonProperty("meta")
  private IssueMetaDataTO meta;

  /**
   * Null when the response has no "meta" key.
   */
  public IssueMetaDataTO getMeta() {
    return meta;
  }
}
