/*
 * Holds a checksum from JSON and compares thumbnails only by it, so the equality of IssuePartTO
 * follows the checksum.
 */
package se.synenia.prenlyapi.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A media file known by its checksum.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ThumbnailTO {

  @JsonProperty("checksum")
  private String checksum;

  public String getChecksum() {
    return checksum;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // Two thumbnails without a checksum are equal, since Objects.equals treats two nulls as equal.
    return Objects.equals(checksum, ((ThumbnailTO) o).checksum);
  }

  @Override
  public int hashCode() {
    // Gives 0 for a null checksum.
    return Objects.hashCode(checksum);
  }
}
