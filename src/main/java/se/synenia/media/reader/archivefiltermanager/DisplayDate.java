/*
 * Wraps a Joda LocalDate that may be absent, so callers test hasValue instead of null; two
 * instances are equal when their dates are equal, and any two empty ones are equal.
 */
package se.synenia.media.reader.archivefiltermanager;

import java.util.Objects;

import org.joda.time.LocalDate;

/**
 * A date filter value that may be unset; date is null when there is no value.
 */
public class DisplayDate {
    public final LocalDate date;

    /**
     * Private so instances come only from NoValue or wrap; wrap(null) gives the same empty value
     * as NoValue.
     */
    private DisplayDate(LocalDate date) {
        this.date = date;
    }

    public static DisplayDate NoValue() {
        return new DisplayDate(null);
    }

    public static DisplayDate wrap(LocalDate date) {
        return new DisplayDate(date);
    }

    public boolean hasValue() {
        return date != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DisplayDate that = (DisplayDate) o;
        return Objects.equals(date, that.date);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(date);
    }

    @Override
    public String toString() {
        return "DisplayDate{" + date + '}';
    }
}
