/*
 * Value object for a text search limited to a list of title ids and a date range; all four fields
 * take part in equals and hashCode, so two searches with the same text, titles and dates compare
 * equal.
 */
package se.synenia.media.reader.issuemanager.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.joda.time.LocalDate;

public class SearchQuery {
    private final LocalDate     fromDate;
    private final LocalDate     toDate;
    private final List<Integer> enabledTitles;
    private final String        query;

    public SearchQuery(List<Integer> enabledTitles, String query, LocalDate fromDate, LocalDate toDate) {
        this.fromDate = fromDate;
        this.toDate = toDate;
        // Copied as in IssueQuery; a null list throws NullPointerException, while null query text
        // and null dates are accepted.
        this.enabledTitles = new ArrayList<>(enabledTitles);
        this.query = query;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SearchQuery that = (SearchQuery) o;
        return Objects.equals(fromDate, that.fromDate)
                && Objects.equals(toDate, that.toDate)
                && Objects.equals(enabledTitles, that.enabledTitles)
                && Objects.equals(query, that.query);
    }

    public List<Integer> getEnabledTitles() {
        return enabledTitles;
    }

    public LocalDate getFromDate() {
        return fromDate;
    }

    public String getQueryText() {
        return query;
    }

    public LocalDate getToDate() {
        return toDate;
    }

    /**
     * Null and zero-length text both count as no text; whitespace-only text counts as text.
     */
    public boolean hasQueryText() {
        return query != null && !query.isEmpty();
    }

    @Override
    public int hashCode() {

        return Objects.hash(fromDate, toDate, enabledTitles, query);
    }
}
