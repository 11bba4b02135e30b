/*
 * Section of a search hit, with public fields that Jackson fills from "id" and "name", compared by
 * value so that equal sections match in sets.
 */
package se.synenia.prenlyapi.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchSectionTO {

  @JsonProperty("id")
  public int id;

  @JsonProperty("name")
  public String name = null;

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    SearchSectionTO that = (SearchSectionTO) o;
    // Two sections with the same id but different names are not equal.
    return id == that.id && Objects.equals(name, that.name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, name);
  }
}
