/*
 * Holds a parsed issue list and its total count, as built by IssueCollectionConverter.
 */
package se.synenia.media.reader.api.jsonrpc.archive;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.model.IssueInfo;

public class IssueCollectionResult {
    private List<IssueInfo> issues;
    private int totalCount;

    public IssueCollectionResult(List<IssueInfo> issues, int totalCount) {
        this.issues = issues;
        this.totalCount = totalCount;
    }

    public List<IssueInfo> getIssues() {
        // Returns a fresh copy so callers cannot change the stored list. A null list given to the
        // constructor makes this throw NullPointerException.
        return new ArrayList<>(issues);
    }

    public int getTotalCount() {
        return totalCount;
    }

    @Override
    public String toString() {
        return "IssueCollectionResult{" +
                "issues=" + issues +
                ", totalCount=" + totalCount +
                '}';
    }
}
