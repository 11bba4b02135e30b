package se.synenia.media.reader.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class DateUtils {

    public static String getDateAndTimeAsString() {
        Date date = new Date();
        // Uses the default time zone and locale.
        String formattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
        return formattedDate;
    }

    /**
     * Check if two dates same calendar day.
     * 
     * @param v1 Date 1
     * @param v2 Date 2
     * @return true if same calendar day
     */
    public static boolean sameDay(Date v1, Date v2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(v1);
        cal2.setTime(v2);
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Check if two dates same calendar day.
     * 
     * @param v1 DateTime 1
     * @param v2 DateTime 2
     * @return true if same calendar day
     */
    public static boolean sameDay(DateTime v1, DateTime v2) {
        return sameDay(v1.toDate(), v2.toDate());
    }

    public static String toMediumDateStamp(LocalDate date) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(date.toDate());
    }

    /**
     * Convert a {@link org.joda.time.LocalDate} to a short String, using the users locale to specify the format.
     * 
     * @param date LocalDate to convert.
     * @return date as formatted String.
     */
    public static String toShortDateStamp(LocalDate date) {
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        return dateFormat.format(date.toDate());
    }

    public static String toString(LocalDate date) {
        DateFormat dateFormat = new SimpleDateFormat("EEEE d MMMM");
        // Day and month names come from the default locale.
        return dateFormat.format(date.toDate()).toUpperCase();
    }

}
