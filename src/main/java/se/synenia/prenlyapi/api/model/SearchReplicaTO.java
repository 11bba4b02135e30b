package se.synenia.prenlyapi.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Replica position of a search hit: spread id, spread number and page number.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchReplicaTO {

  /**
   * All three numbers are 0 when their key is absent, as the fields are plain ints.
   */
  @JsonProperty("spread_id")
  private int spreadId;

  @JsonProperty("spread_no")
  private int spreadNo;

  @JsonProperty("page_no")
  private int pageNo;

  public int getPageNo() {
    return pageNo;
  }

  public int getSpreadId() {
    return spreadId;
  }

  public int getSpreadNo() {
    return spreadNo;
  }
}
