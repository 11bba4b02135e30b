/*
 * Holds one issue part read from JSON and compares parts by value, so parts with equal id, name
 * and thumbnail count as one in sets and as map keys.
 */
package se.synenia.prenlyapi.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * One part of an issue with its cover thumbnail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IssuePartTO {

  @JsonProperty("id")
  private int id;

  @JsonProperty("name")
  private String name;

  @JsonProperty("thumbnail")
  private ThumbnailTO thumbnail;

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public ThumbnailTO getThumbnail() {
    return thumbnail;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    IssuePartTO that = (IssuePartTO) o;
    // Thumbnails are compared by ThumbnailTO.equals, that is by checksum, so two parts whose
    // thumbnail objects differ but share a checksum are equal.
    return id == that.id && Objects.equals(name, that.name) && Objects.equals(thumbnail, that.thumbnail);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, so equal parts hash alike.
    return Objects.hash(id, name, thumbnail);
  }
}
