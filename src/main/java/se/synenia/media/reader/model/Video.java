/*
 * Carries one video reference from JSON: a hash, video, page and image URLs, an embed code and a
 * provider. Jackson fills the annotated private fields directly, since there are no setters. The
 * six-argument constructor serves code that builds a Video by hand.
 */
package se.synenia.media.reader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Video {
  /**
   * Each field stays null when its key is missing from the JSON.
   */
  @JsonProperty("hash")
  private String hash = null;

  @JsonProperty("video_url")
  private String videoUrl = null;

  @JsonProperty("embed_code")
  private String embedCode = null;

  @JsonProperty("image_url")
  private String imageUrl = null;

  @JsonProperty("page_url")
  private String pageUrl = null;

  @JsonProperty("provider")
  private String provider = null;

  public Video() {}

  public Video(String hash, String videoUrl, String embedCode, String imageUrl, String pageUrl,
               String provider) {
    this.hash = hash;
    this.videoUrl = videoUrl;
    this.embedCode = embedCode;
    this.imageUrl = imageUrl;
    this.pageUrl = pageUrl;
    this.provider = provider;
  }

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
}
