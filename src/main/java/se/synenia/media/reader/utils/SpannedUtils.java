package se.synenia.media.reader.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

/**
 * Helpers for styled text.
 */
public class SpannedUtils {

    /**
     * Upper-cases the text and keeps its spans. Characters are upper-cased one by one, so the
     * length and thereby every span position stay the same.
     */
    public static CharSequence toUpperCase(Spanned spanned) {
        char[] chars = spanned.toString().toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Upper-casing each char never changes the length, whereas String.toUpperCase can (ß
            // becomes SS), which would shift every span after it.
            chars[i] = Character.toUpperCase(chars[i]);
        }
        SpannableString result = new SpannableString(new String(chars));
        TextUtils.copySpansFrom(spanned, 0, spanned.length(), Object.class, result, 0);
        return result;
    }
}
