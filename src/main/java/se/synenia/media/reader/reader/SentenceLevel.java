/*
 * Represents one sentence as a character range into its parent text view's text; length comes from
 * the range, and text is cut from the parent's text or is empty when no parent is set.
 */
package se.synenia.media.reader.reader;

public class SentenceLevel extends DocumentNode<TextViewLevel, Void> {

    public final Range range;

    public SentenceLevel(Range range) {
        super();

        this.range = range;
    }

    @Override
    public Void content() {
        return null;
    }

    @Override
    public int length() {
        return range.length();
    }

    @Override
    public String text() {
        if (parent == null) {
            return "";
        }
        String parentText = parent.text();
        return parentText.substring(range.start, range.end);
    }
}
