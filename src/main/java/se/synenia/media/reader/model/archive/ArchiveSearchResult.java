/*
 * Wraps a list of archive search entries together with a total count that is stored separately
 * from the list, so the count need not equal the list size.
 */
package se.synenia.media.reader.model.archive;

import java.util.ArrayList;
import java.util.List;

public class ArchiveSearchResult {
    private List<ArchiveSearchEntry> searchResults;
    private int  totalCount;

    public ArchiveSearchResult() {
    }

    public ArchiveSearchResult(List<ArchiveSearchEntry> searchResults, int totalCount) {
        this.searchResults = searchResults;
        this.totalCount = totalCount;
    }

    /**
     * Returns a fresh copy, so callers can change it without touching this result. The list must
     * have been set through the constructor, because copying a null list throws a
     * NullPointerException.
     */
    public List<ArchiveSearchEntry> getSearchResults() {
        return new ArrayList(this.searchResults);
    }

    public int getTotalCount() {
        return this.totalCount;
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder("ArchiveSearchResult{");
        sb.append("searchResults=").append(this.searchResults);
        sb.append(", totalCount=").append(this.totalCount);
        sb.append('}');
        return sb.toString();
    }
}
