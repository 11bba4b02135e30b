package se.synenia.media.reader.reader;

/**
 * Character range from start (inclusive) to end (exclusive).
 */
public class Range {
    public final int start;
    public final int end;

    public Range(int start, int end) {
        this.start = start;
        this.end = end;
    }

    /**
     * This is zero for an empty range. It is negative if end is before start, which the
     * constructor allows.
     */
    public int length() {
        return end - start;
    }
}
