/*
 * Top-level archive search response as Jackson binds it: the hit list from search_results and the
 * overall count from total_count. Unknown keys are ignored.
 */
package se.synenia.media.reader.api.jsonrpc.archive;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ArchiveSearchResultTO {
    @JsonProperty("search_results")
    private List<ArchiveSearchEntryTO> searchResults;
    @JsonProperty("total_count")
    private int totalCount;

    public ArchiveSearchResultTO() { }

    public ArchiveSearchResultTO(List<ArchiveSearchEntryTO> searchResults, int totalCount) {
        this.searchResults = searchResults;
        this.totalCount = totalCount;
    }

    public List<ArchiveSearchEntryTO> getSearchResults() {
        // Returns a copy so callers cannot change the stored list. If search_results was absent
        // from the JSON, the field is null and this copy throws NullPointerException.
        return new ArrayList<>(searchResults);
    }

    /**
     * Stays 0 when total_count is absent.
     */
    public int getTotalCount() {
        return totalCount;
    }

    @Override
    public String toString() {
        return "ArchiveSearchResult{" +
                "searchResults=" + searchResults +
                ", totalCount=" + totalCount +
                '}';
    }
}
