/*
 * Turns characters into speakable text. A 256-entry table maps each char value below 256 to a
 * string. Entries start as the character itself, and punctuation, space and four accented letters
 * are replaced by localized words from string resources. translate converts a char or a whole
 * string by joining table entries, while getSpelledString separates each character's entry with a
 * comma; characters at 256 or above pass through unchanged.
 */
package se.synenia.media.reader.reader;

import android.content.Context;

import se.synenia.media.reader.R;

public class LetterTranslator {

    /**
     * Indexed directly by char value, which is why every lookup first checks c < 256.
     */
    private String[] charTranslation = new String[256];
    /**
     * One-char scratch array reused by translate(char) for characters outside the table.
     */
    private char[] charBuffer = new char[1];
    private final Context context;

    public LetterTranslator(Context context) {
        this.context = context;
        char[] singleCharBuf = new char[1];
        // Identity defaults are filled first, so untranslated characters such as letters and
        // digits map to themselves.
        for (int i = 0; i < 256; i++) {
            singleCharBuf[0] = (char) i;
            charTranslation[i] = new String(singleCharBuf);
        }

        setTranslation('.', R.string.translate_period);
        setTranslation(',', R.string.translate_comma);
        setTranslation(':', R.string.translate_colon);
        setTranslation(';', R.string.translate_semicolon);
        setTranslation('~', R.string.translate_tilde);
        setTranslation('*', R.string.translate_asterisk);
        setTranslation('_', R.string.translate_underscore);
        setTranslation('/', R.string.translate_slash);
        setTranslation('\\', R.string.translate_backslash);
        setTranslation('-', R.string.translate_minus);
        setTranslation('+', R.string.translate_plus);
        setTranslation('=', R.string.translate_equal);
        setTranslation('?', R.string.translate_question_mark);
        setTranslation('!', R.string.translate_exclamation_mark);
        setTranslation('\'', R.string.translate_single_quote);
        setTranslation('"', R.string.translate_double_quote);
        setTranslation('@', R.string.translate_at);
        setTranslation('#', R.string.translate_number);
        setTranslation('{', R.string.translate_left_brace);
        setTranslation('}', R.string.translate_right_brace);
        setTranslation('(', R.string.translate_left_parenthesis);
        setTranslation(')', R.string.translate_right_parenthesis);
        setTranslation('[', R.string.translate_left_bracket);
        setTranslation(']', R.string.translate_right_bracket);
        setTranslation('<', R.string.translate_less_than);
        setTranslation('>', R.string.translate_greater_than);
        setTranslation(' ', R.string.translate_space);
        // These accented letters fit the table because their char values are below 256.
        setTranslation('é', R.string.translate_acute_e);
        setTranslation('É', R.string.translate_acute_E);
        setTranslation('è', R.string.translate_grave_e);
        setTranslation('È', R.string.translate_grave_E);
    }

    private String doTranslate(String s, String[] table) {
        StringBuilder stringBuilder = new StringBuilder();
        int length = s.length();
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            if (c >= 256) {
                stringBuilder.append(c);
            } else {
                stringBuilder.append(table[c]);
            }
        }
        return stringBuilder.toString();
    }

    private void setTranslation(char from, int toResId) {
        String to = context.getString(toResId);
        // The surrounding spaces keep the word apart from neighbouring characters when
        // translate(String) joins entries: "a.b" becomes "a", then the period word with a space on
        // each side, then "b".
        charTranslation[from] = " " + to + " ";
    }

    /**
     * Example: "ab" gives "a, b", so each character stands as its own item.
     */
    public String getSpelledString(String word) {
        StringBuilder stringBuilder = new StringBuilder();
        int length = word.length();
        for (int i = 0; i < length; i++) {
            if (i > 0) {
                stringBuilder.append(", ");
            }
            char c = word.charAt(i);
            if (c >= 256) {
                stringBuilder.append(c);
            } else {
                stringBuilder.append(charTranslation[c]);
            }
        }
        return stringBuilder.toString();
    }

    public String translate(char c) {
        if (c >= 256) {
            charBuffer[0] = c;
            return new String(charBuffer);
        } else {
            return charTranslation[c];
        }
    }

    /**
     * No separators are added here; only the translated entries carry their own spaces.
     */
    public String translate(String s) {
        return doTranslate(s, charTranslation);
    }
}
