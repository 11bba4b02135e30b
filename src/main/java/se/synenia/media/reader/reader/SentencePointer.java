/*
 * Points at one sentence inside a text view level, and next and prev return SentencePointer so
 * callers avoid casts. create returns the same instance when parent and index are unchanged, which
 * is what navigation hands back at the document's ends. range falls back to an empty Range(0, 0)
 * when no sentence is addressed.
 */
package se.synenia.media.reader.reader;

public class SentencePointer extends Pointer<TextViewLevel, SentenceLevel, Void> {

    public SentencePointer(LevelPointer<TextViewLevel> parentPointer, int index) {
        super(parentPointer, index);
    }

    @Override
    public Pointer<TextViewLevel, SentenceLevel, Void> create(LevelPointer<TextViewLevel> parentPointer, int index) {
        if (this.parentPointer == parentPointer && this.index == index) {
            return this;
        }
        return new SentencePointer(parentPointer, index);
    }

    @Override
    public SentencePointer next() {
        return (SentencePointer) super.next();
    }

    public int positionInTextView() {
        return positionInParent();
    }

    @Override
    public SentencePointer prev() {
        return (SentencePointer) super.prev();
    }

    public Range range() {
        SentenceLevel sentenceLevel = node();
        return sentenceLevel == null ? new Range(0, 0) : sentenceLevel.range;
    }
}
