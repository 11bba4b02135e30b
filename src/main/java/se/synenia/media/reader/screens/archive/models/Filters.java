/*
 * Holds the archive search criteria (query text, title selection, and from and to dates) as an
 * immutable value, with equality over all four fields. isFilterSet and isNonQueryFilterSet call
 * methods on fromDate, toDate and titles without null checks, so those must be non-null there,
 * while query may be null.
 */
package se.synenia.media.reader.screens.archive.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

import se.synenia.media.reader.archivefiltermanager.DisplayDate;
import se.synenia.media.reader.screens.archive.titleselectordialog.TitleFilterList;

public class Filters {
    public final TitleFilterList titles;
    public final DisplayDate fromDate;
    public final DisplayDate toDate;
    public final String query;

    public Filters(String query, TitleFilterList titles,
                   DisplayDate fromDate,
                   DisplayDate toDate) {
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.titles = titles;
        this.query = query;
    }

    /**
     * Objects.equals tolerates nulls in each field. hashCode uses the same four fields, so equal
     * Filters hash equally.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Filters filters = (Filters) o;
        return !(!Objects.equals(fromDate, filters.fromDate)
                || !Objects.equals(toDate, filters.toDate)
                || !Objects.equals(titles, filters.titles)
                || !Objects.equals(query, filters.query));
    }

    @Override
    public int hashCode() {
        return Objects.hash(fromDate, toDate, titles, query);
    }

    public boolean isFilterSet() {
        // A null query counts as unset here, and toDate is checked only through isNonQueryFilterSet.
        return fromDate.hasValue() || isNonQueryFilterSet() || (query != null && !query.isEmpty());
    }

    /**
     * The title selection counts as a filter only when not every title is selected.
     */
    public boolean isNonQueryFilterSet() {
        return fromDate.hasValue() || toDate.hasValue() || !titles.isAllSelected;
    }

    @NonNull
    @Override
    public String toString() {
        return "Filters{" +
                "fromDate=" + fromDate +
                ", toDate=" + toDate +
                ", titles=" + titles +
                ", query='" + query + '\'' +
                '}';
    }
}
