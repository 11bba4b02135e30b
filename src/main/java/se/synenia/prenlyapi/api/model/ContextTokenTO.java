package se.synenia.prenlyapi.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A context token and how many seconds from now it stays valid.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContextTokenTO {

  @JsonProperty("token")
  private String token;

  /**
   * Relative to when the response arrived, so keep the arrival time to know when it lapses. It is
   * 0 when absent.
   */
  @JsonProperty("expires_in")
  private long expiresInSeconds;

  public String getToken() {
    return token;
  }

  public long getExpiresInSeconds() {
    return expiresInSeconds;
  }
}
