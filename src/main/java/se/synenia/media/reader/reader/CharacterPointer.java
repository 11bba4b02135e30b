/*
 * Points at one character inside a sentence and finds the word boundaries around it. The
 * constructor wraps the index into the sentence length, and getWordRange scans the sentence text
 * for whitespace on either side. offsetBy moves the pointer by converting it to an absolute
 * document position through Document and then resolving back down the pointer chain. Equality and
 * hashing combine the sentence pointer and the wrapped index.
 */
package se.synenia.media.reader.reader;

import com.google.android.gms.common.util.Predicate;

public class CharacterPointer {

    private static final Predicate<Character> isWhitespace = new Predicate<Character>() {
        @Override
        public boolean apply(Character input) {
            return Character.isWhitespace(input);
        }
    };
    private static final Predicate<Character> isNotWhitespace = new Predicate<Character>() {
        @Override
        public boolean apply(Character input) {
            return !Character.isWhitespace(input);
        }
    };
    public final SentencePointer sentencePointer;
    public final int index;

    public CharacterPointer(SentencePointer sentencePointer, int index) {
        this.sentencePointer = sentencePointer;
        int max = sentencePointer.length();
        if (max > 0) {
            // Wraps out-of-range indexes: with length 5, index 7 becomes 2 and index -2 becomes 5
            // - 2 = 3. An empty sentence pins the index to 0.
            this.index = index >= 0 ? index % max : max - (-index % max);
        } else {
            this.index = 0;
        }
    }

    /**
     * Steps one position at a time in the direction of delta's sign; only the sign is used.
     * Returns the first position whose character satisfies the predicate, or -1 after leaving
     * either end.
     */
    private static int findFirst(int index, int delta, String str, Predicate<Character> applyTo) {
        int direction = delta < 0 ? -1 : 1;
        for (; index >= 0 && index < str.length(); index += direction) {
            if (applyTo.apply(str.charAt(index))) {
                return index;
            }
        }
        return -1;
    }

    private static int findFirstAfter(int index, String str, Predicate<Character> applyTo) {
        int afterIndex = findFirst(index + 1, 1, str, applyTo);
        // A missing match counts as the end of the string, so a word that runs to the end is still
        // closed.
        return afterIndex != -1 ? afterIndex : str.length();
    }

    private static int findFirstBefore(int index, String str, Predicate<Character> applyTo) {
        return findFirst(index - 1, -1, str, applyTo);
    }

    public static Range getWordRange(int index, String str) {
        if (index < 0) {
            return new Range(0, 0);
        } else if (index >= str.length()) {
            return new Range(str.length(), str.length());
        }

        // Whitespace at index selects the next word to the right; otherwise the word containing
        // index is used. For "ab cd", index 2 (the space) and index 3 ('c') both give Range(3, 5).
        // The backward scan from 3 hits the space at 2, plus one gives 3, and the forward scan
        // finds no whitespace, so it yields length 5.
        if (Character.isWhitespace(str.charAt(index))) {
            int firstCharInd = findFirstAfter(index, str, isNotWhitespace);
            int lastCharInd = findFirstAfter(firstCharInd, str, isWhitespace);
            return new Range(firstCharInd, lastCharInd);
        } else {
            int lastCharInd = findFirstBefore(index, str, isWhitespace) + 1;
            int firstCharInd = findFirstAfter(index, str, isWhitespace);
            return new Range(lastCharInd, firstCharInd);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CharacterPointer that = (CharacterPointer) o;

        if (index != that.index) {
            return false;
        }
        return sentencePointer.equals(that.sentencePointer);
    }

    public Range getWordRange() {
        String sentence = sentencePointer.text();
        return getWordRange(index, sentence);
    }

    @Override
    public int hashCode() {
        int result = sentencePointer.hashCode();
        result = 31 * result + index;
        return result;
    }

    /*
        == Misc =========================================================================================================
        =================================================================================================================
     */

    public CharacterPointer offsetBy(int offset) {
        return Document.documentOf(this).characterAtPositionInDocument(Document.positionInDocument(this) + offset);
    }

    public int positionInSentence() {
        return index;
    }
}
