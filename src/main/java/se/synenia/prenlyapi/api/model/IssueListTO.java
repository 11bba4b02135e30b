/*
 * Jackson model of a page of issues: the reported size plus the list of IssueTO entries.
 */
package se.synenia.prenlyapi.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueListTO {

  /**
   * Taken from the size key as sent, so it need not match the number of entries in issues.
   */
  @JsonProperty("size")
  private int totalCount;

  @JsonProperty("issues")
  private List<IssueTO> issues = new ArrayList<>();;

  /**
   * Returns a new list on each call, or an empty one if the JSON set issues to null, so callers
   * cannot change the stored list.
   */
  public List<IssueTO> getIssues() {
    if (issues == null) {
      return new ArrayList<>();
    }
    return new ArrayList<>(issues);
  }

  public int getSize() {
    return totalCount;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    IssueListTO that = (IssueListTO) o;
    return totalCount == that.totalCount && Objects.equals(issues, that.issues);
  }

  @Override
  public int hashCode() {
    return Objects.hash(issues, totalCount);
  }
}
