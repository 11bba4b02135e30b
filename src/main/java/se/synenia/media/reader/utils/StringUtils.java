/*
 * Static string helpers: one reads a resource string in a given locale, and two return the part of
 * a string after a given character.
 */
package se.synenia.media.reader.utils;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public class StringUtils {

    /**
     * Get a string for specific locale. Temporarily switches the locale of the
     * given resources and restores it afterwards.
     */
    public static String getString(Resources res, int id, Locale locale) {
        Configuration conf = res.getConfiguration();
        Locale savedLocale = conf.locale;
        // setLocale exists from API level 17, and older versions set the locale field directly.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(locale);
        } else {
            conf.locale = locale;
        }
        // updateConfiguration affects every later lookup on res, so the saved locale is put back
        // once the string has been read.
        res.updateConfiguration(conf, null);
        String result = res.getString(id);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(savedLocale);
        } else {
            conf.locale = savedLocale;
        }
        res.updateConfiguration(conf, null);
        return result;
    }

    public static String substrFromFirst(String s, char c) {
        // Returns the text after the first c, or s unchanged when c is absent. For example,
        // "a.b.c" with '.' gives "b.c", and substrFromLast gives "c". A c at the end of s gives an
        // empty string.
        int pos = s.indexOf(c);
        if(pos < 0) {
            return s;
        }
        return s.substring(pos + 1);
    }

    public static String substrFromLast(String s, char c) {
        int pos = s.lastIndexOf(c);
        if(pos < 0) {
            return s;
        }
        return s.substring(pos + 1);
    }
}
