/*
 * Represents a whole-year span as an ISO 8601 duration string: the static year factory wraps a
 * Joda Period, and toString prints its years with a Y suffix after a leading P.
 */
package se.synenia.prenlyapi.api.model.request;

import org.joda.time.Period;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * ISO 8601 Duration
 */
public class Duration {

    private static final String UNIT_YEAR = "Y";

    public final Period offset;

    private Duration(Period period) {
        this.offset = period;
    }

    public static Duration year(int year) {
        // Counts of zero or below are replaced by one, so year(0) and year(-3) both give a
        // one-year period.
        return new Duration(Period.years(year <= 0 ? 1 : year));
    }

    @Override
    public String toString() {
        PeriodFormatterBuilder builder = new PeriodFormatterBuilder()
                .appendYears().appendSuffix(UNIT_YEAR);
        // Only the years field is printed, so year(2) renders as P2Y.
        return "P" + builder.toFormatter().print(offset);
    }
}
