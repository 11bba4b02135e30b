/*
 * Wraps android.util.Log, formatting the message with String.format in the default locale first,
 * e.g. d(TAG, "%d items", 3) logs "3 items".
 */
package se.synenia.media.reader.utils;

import android.util.Log;

import java.util.Locale;

public class Logf {

    public static void d(String tag, String format, Object... args) {
        Log.d(tag, String.format(Locale.getDefault(), format, args));
    }

    public static void e(String tag, String format, Object... args) {
        Log.e(tag, String.format(Locale.getDefault(), format, args));
    }

    public static void i(String tag, String format, Object... args) {
        Log.i(tag, String.format(Locale.getDefault(), format, args));
    }

    public static void w(String tag, String format, Object... args) {
        Log.w(tag, String.format(Locale.getDefault(), format, args));
    }
}
