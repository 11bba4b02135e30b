/*
 * Holds what one start page component requests: title ids, an issue limit and issue ids. The lists
 * are kept and returned as passed in, not copied. equals compares the lists in order, while
 * compareTitle ignores both order and repeated titles.
 */
package se.synenia.media.reader.screens.startpage;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/**
 * The titles, issue limit and issue ids one start page component asks for.
 */
public class StartPageComponentData {
    private final List<Integer> titleIds;
    private final int limit;
    private final List<Integer> issueIds;

    public StartPageComponentData(List<Integer> titleIds, int limit, List<Integer> issueIds) {
        this.titleIds = titleIds;
        this.limit = limit;
        this.issueIds = issueIds;
    }

    /**
     * True when both ask for the same set of titles, in any order.
     */
    public boolean compareTitle(StartPageComponentData other) {
        // Repeats are ignored as well, so [1, 1, 2] matches [2, 1].
        return new HashSet<>(titleIds).equals(new HashSet<>(other.titleIds));
    }

    public List<Integer> getTitleIds() {
        return titleIds;
    }

    public int getLimit() {
        return limit;
    }

    public List<Integer> getIssueIds() {
        return issueIds;
    }

    public boolean hasIssuesIds() {
        return !issueIds.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StartPageComponentData)) {
            return false;
        }
        StartPageComponentData other = (StartPageComponentData) o;
        // Order matters here: titles [1, 2] and [2, 1] are not equal, though compareTitle calls
        // them the same.
        return limit == other.limit && titleIds.equals(other.titleIds) && issueIds.equals(other.issueIds);
    }

    /**
     * Hashes the same three fields that equals compares, so equal objects hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(titleIds, limit, issueIds);
    }
}
