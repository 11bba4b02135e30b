package se.synenia.prenlyapi.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A template of a title: id, name, checksum of its package and when it last changed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TemplateInfoTO {

  @JsonProperty("id")
  private int id;

  @JsonProperty("name")
  private String name;

  /**
   * Compare it with a stored checksum to tell whether the package changed.
   */
  @JsonProperty("checksum")
  private String checksum;

  /**
   * Kept as the ISO-8601 text the server sends; TemplateInfo parses it.
   */
  @JsonProperty("last_modified")
  private String lastModified;

  public String getChecksum() {
    return checksum;
  }

  public int getId() {
    return id;
  }

  /**
   * Returns the raw text, which is null when the key is absent.
   */
  public String getLastModified() {
    return lastModified;
  }

  public String getName() {
    return name;
  }
}
