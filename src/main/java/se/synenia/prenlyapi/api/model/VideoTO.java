/*
 * Holds the fields of an embedded video as Jackson reads them, and each string stays null when its
 * key is missing.
 */
package se.synenia.prenlyapi.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An embedded video of an article.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VideoTO {

  @JsonProperty("hash")
  private String hash;

  /**
   * Each of video_url, embed_code, image_url and page_url is read on its own, so a video may carry
   * any mix of them.
   */
  @JsonProperty("video_url")
  private String videoUrl;

  @JsonProperty("embed_code")
  private String embedCode;

  @JsonProperty("image_url")
  private String imageUrl;

  @JsonProperty("page_url")
  private String pageUrl;

  @JsonProperty("provider")
  private String provider;

  public String getEmbedCode() {
    return embedCode;
  }

  public String getHash() {
    return hash;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public String getPageUrl() {
    return pageUrl;
  }

  public String getProvider() {
    return provider;
  }

  public String getVideoUrl() {
    return videoUrl;
  }
}
