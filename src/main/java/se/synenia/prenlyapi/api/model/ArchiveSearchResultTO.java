package se.synenia.prenlyapi.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of archive search hits plus the total hit count of the search.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ArchiveSearchResultTO {

  @JsonProperty("search_results")
  private List<ArchiveSearchEntryTO> searchResults = new ArrayList<>();

  /**
   * Counts over all pages of the search, so it can exceed the size of searchResults. It is 0 when
   * absent.
   */
  @JsonProperty("total_count")
  private int totalCount;

  /**
   * Returns a copy, empty when null.
   */
  public List<ArchiveSearchEntryTO> getSearchResults() {
    // A JSON null replaces the default list, hence the check.
    if (searchResults == null) {
      return new ArrayList<>();
    }
    return new ArrayList<>(searchResults);
  }

  public int getTotalCount() {
    return totalCount;
  }
}
