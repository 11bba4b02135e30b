/*
 * Turns a one-letter billing period code and a count into a localized plural phrase, and lists the
 * period codes from day to year.
 */
package se.synenia.media.reader.utils.billing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.R;

public class ProductUtils {

    /**
     * The order is D, W, M, Y, so a lower index means a shorter period unit.
     */
    public static List<String> sortedPeriods;

    static {
        sortedPeriods = new ArrayList<>();
        sortedPeriods.add("D");
        sortedPeriods.add("W");
        sortedPeriods.add("M");
        sortedPeriods.add("Y");
    }

    public static String getReadablePeriod(Context context, char period, int count) {
        int resourceId;
        switch (period) {
            case 'D':
                resourceId = R.plurals.days;
                break;
            case 'W':
                resourceId = R.plurals.weeks;
                break;
            case 'M':
                resourceId = R.plurals.months;
                break;
            case 'Y':
                resourceId = R.plurals.years;
                break;
            // Any other code falls back to days, so 'X' with count 3 gives the days plural for 3.
            default:
                resourceId = R.plurals.days;
                break;
        }
        // The count is passed twice: once to pick the plural form and once as the format argument.
        return context.getResources().getQuantityString(resourceId, count, count);
    }
}
