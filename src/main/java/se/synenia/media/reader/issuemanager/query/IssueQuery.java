/*
 * Value object for an issue lookup: a list of title ids plus a from/to date range, compared by
 * value so that equal queries match in hash-based collections.
 */
package se.synenia.media.reader.issuemanager.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.joda.time.LocalDate;

public class IssueQuery {
    private final LocalDate     fromDate;
    private final LocalDate     toDate;
    private final List<Integer> enabledTitles;

    public IssueQuery(List<Integer> enabledTitles, LocalDate fromDate, LocalDate toDate) {
        this.fromDate = fromDate;
        this.toDate = toDate;
        // The list is copied, so later changes to the caller's list do not alter this query; a
        // null list throws NullPointerException here.
        this.enabledTitles = new ArrayList<>(enabledTitles);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IssueQuery that = (IssueQuery) o;
        return Objects.equals(fromDate, that.fromDate)
                && Objects.equals(toDate, that.toDate)
                && Objects.equals(enabledTitles, that.enabledTitles);
    }

    /**
     * Returns the internal copy, so changing it changes equals and hashCode; leave it unchanged
     * while the query is stored as a key.
     */
    public List<Integer> getEnabledTitles() {
        return enabledTitles;
    }

    public LocalDate getFromDate() {
        return fromDate;
    }

    public LocalDate getToDate() {
        return toDate;
    }

    @Override
    public int hashCode() {

        return Objects.hash(fromDate, toDate, enabledTitles);
    }
}
