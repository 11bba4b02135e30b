/*
 * Holds the text of one text view and splits its plain text into sentence nodes when constructed.
 * Paragraphs are cut at each double newline, and within each paragraph getSentenceRange is called
 * repeatedly from the end of the previous sentence. Sentence boundaries come from scans with
 * stateful predicates that compare each character with the one visited just before it. These
 * predicates are static and shared, so each scan resets them first.
 */
package se.synenia.media.reader.reader;

import android.text.Spanned;

import com.google.android.gms.common.util.Predicate;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.widget.ReaderTextView;

public class TextViewLevel extends DocumentLevel<FragmentLevel, SentenceLevel, ReaderTextView> {

    /**
     * Predicate remembering the last character it was applied to; the scan direction decides
     * whether prevChar is the left or the right neighbour.
     */
    public static abstract class StatefulCondition implements Predicate<Character> {
        public Character prevChar;
        private StatefulCondition() {
            prevChar = null;
        }

        public void reset() {
            prevChar = null;
        }
    }

    private static final Predicate<Character> isNotWhitespace = new Predicate<Character>() {
        @Override
        public boolean apply(Character c) {
            return !Character.isWhitespace(c);
        }
    };

    /**
     * Used in forward scans to end a sentence: true at a newline, or at whitespace right after one
     * of . ! ?, e.g. the space in "Hi. Yo".
     */
    private static final StatefulCondition isNewlineOrWhitespaceAfterDelimiter = new StatefulCondition() {
        public boolean apply(Character currentChar) {
            if (currentChar == null) {
                return false;
            }
            boolean retVal;
            if (currentChar.equals('\n')) {
                retVal = true;
            } else if (prevChar == null) {
                retVal = false;
            } else {
                retVal = ".!?".indexOf(prevChar) != -1 && Character.isWhitespace(currentChar);
            }
            prevChar = currentChar;
            return retVal;
        }
    };

    /**
     * Used in backward scans, where prevChar is the character to the right: true at a newline, or
     * at a . ! ? followed by whitespace.
     */
    private static final StatefulCondition isNewlineOrDelimiterAfterWhitespace = new StatefulCondition() {
        public boolean apply(Character currentChar) {
            if (currentChar == null) {
                return false;
            }
            boolean retVal;
            if (currentChar.equals('\n')) {
                retVal = true;
            } else if (prevChar == null) {
                retVal = false;
            } else {
                retVal = Character.isWhitespace(prevChar) && ".!?".indexOf(currentChar) != -1;
            }
            prevChar = currentChar;
            return retVal;
        }
    };

    private final ReaderTextView readerTextView;
    private final Spanned spanned;

    public TextViewLevel(
            ReaderTextView readerTextView,
            Spanned spanned) {
        super(SentenceLevel.class, generateSentenceLevels(spanned.toString()));

        this.readerTextView = readerTextView;
        this.spanned = spanned;
    }

    /**
     * Steps one character at a time in the direction of increment's sign and returns the first
     * index satisfying condition, or -1 once the scan leaves the string.
     */
    private static int findFirst(int idx, int increment, String str, Predicate<Character> condition) {
        for (;
             idx >= 0 && idx < str.length();
             idx += increment < 0 ? -1 : 1) {

            Character charAtIdx = str.charAt(idx);

            if (condition.apply(charAtIdx)) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Starts just after idx, so idx itself is never tested; no match yields str.length(), which
     * serves as the end of the text.
     */
    private static int findFirstAfter(int idx, String str, Predicate<Character> condition) {
        int nextIdx = findFirst(idx + 1, 1, str, condition);
        return nextIdx == -1 ? str.length() : nextIdx;
    }

    private static int findFirstBefore(int idx, String str, Predicate<Character> condition) {
        int nextIdx = findFirst(idx, -1, str, condition);
        // If the match lies at or before idx, it is returned directly. Otherwise the scan starts
        // again from idx - 1 with the condition's state kept.
        if (nextIdx <= idx) {
            return nextIdx;
        }
        return findFirst(idx - 1, -1, str, condition);
    }

    private static SentenceLevel[] generateSentenceLevels(String plainText) {
        List<Range> paragraphStartsAndEnds = new ArrayList<>();

        int idxOfNewlines = 0;
        do {
            int nextIdxOfNewlines = plainText.indexOf("\n\n", idxOfNewlines);

            if (nextIdxOfNewlines < 0) {
                break;
            }

            Range paragraphRange = new Range(idxOfNewlines, nextIdxOfNewlines);
            paragraphStartsAndEnds.add(paragraphRange);

            // + 2 to skip past "\n\n"
            idxOfNewlines = nextIdxOfNewlines + 2;
        } while (true);

        // Text after the last double newline becomes a final paragraph only when non-empty; for A,
        // two newlines, B the paragraphs are [0, 1) and [3, 4).
        if (plainText.length() > idxOfNewlines) {
            Range paragraphRangeAfterLastSubstring = new Range(idxOfNewlines, plainText.length());
            paragraphStartsAndEnds.add(paragraphRangeAfterLastSubstring);
        }

        List<Range> sentenceRanges = new ArrayList<>();

        // For the paragraph "Hi. Yo!" the call from 0 gives [0, 3), ending at the space; the call
        // from 3 goes back to the period, then forward past the space, giving [4, 7); the call
        // from 7 returns an empty range and the loop stops.
        for (Range paragraphRange : paragraphStartsAndEnds) {
            int sentenceStart = paragraphRange.start;

            do {
                Range nextRange = TextViewLevel.getSentenceRange(sentenceStart, plainText);

                if (nextRange.length() == 0) {
                    break;
                }

                // Stops when a sentence spills past the paragraph end or the scan made no
                // progress, which would otherwise repeat the same range forever.
                if (nextRange.end > paragraphRange.end ||
                        (nextRange.end == sentenceStart)) {
                    break;
                }

                sentenceRanges.add(nextRange);

                sentenceStart = nextRange.end;
            } while (true);
        }

        SentenceLevel[] sentenceLevels = new SentenceLevel[sentenceRanges.size()];
        for (int i = 0; i < sentenceLevels.length; i++) {
            sentenceLevels[i] = new SentenceLevel(sentenceRanges.get(i));
        }

        return sentenceLevels;
    }

    /**
     * @param position   The position inside plainText either within a sentence or in between
     *                   (possibly blank) sentences.
     * @param plainText  The string containing plain, non-spanned, text.
     * @return A Range whose start is the first character position of the sentence where
     * position lies in plainText, and whose end is the sentence's end position in same text.
     */
    private static Range getSentenceRange(int position, String plainText) {
        if (position < 0) {
            return new Range(0, 0);
        } else if (position >= plainText.length()) {
            return new Range(plainText.length(), plainText.length());
        }

        // The backward scan from position finds the newline or delimiter closing the previous
        // sentence, or -1 when none exists.
        isNewlineOrDelimiterAfterWhitespace.reset();
        int sentenceStartIdx = TextViewLevel.findFirstBefore(
                position,
                plainText,
                isNewlineOrDelimiterAfterWhitespace);

        // The sentence starts at the first non-whitespace character after that index, or at the
        // first one in the text when the backward scan found nothing.
        sentenceStartIdx = TextViewLevel.findFirstAfter(
                sentenceStartIdx, // possibly a part of a sequence of delimiters
                plainText,
                isNotWhitespace);

        // The end is exclusive and points at the whitespace after the delimiter or at the newline,
        // or at the text length when neither follows.
        isNewlineOrWhitespaceAfterDelimiter.reset();
        int sentenceEndIdx = TextViewLevel.findFirstAfter(
                sentenceStartIdx,
                plainText,
                isNewlineOrWhitespaceAfterDelimiter);

        return new Range(sentenceStartIdx, sentenceEndIdx);
    }

    @Override
    public ReaderTextView content() {
        return readerTextView;
    }

    @Override
    public int length() {
        return spanned.length();
    }

    @Override
    public String text() {
        return spanned.toString();
    }
}
