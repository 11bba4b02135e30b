/*
 * Points at one text view inside a fragment and also serves as the level pointer for the sentences
 * within it: getLevel returns the addressed text view level, which SentencePointers index into.
 * next and prev return TextViewPointer, and create reuses this instance when nothing changes.
 * sentenceAtPositionInTextView builds a SentencePointer from the index the text view level reports
 * for a character position.
 */
package se.synenia.media.reader.reader;

import se.synenia.media.reader.widget.ReaderTextView;

public class TextViewPointer extends Pointer<FragmentLevel, TextViewLevel, ReaderTextView>
        implements LevelPointer<TextViewLevel> {

    public TextViewPointer(LevelPointer<FragmentLevel> parentPointer, int index) {
        super(parentPointer, index);
    }

    @Override
    public TextViewPointer create(LevelPointer<FragmentLevel> parentPointer, int index) {
        if (this.parentPointer == parentPointer && this.index == index) {
            return this;
        }
        return new TextViewPointer(parentPointer, index);
    }

    @Override
    public TextViewLevel getLevel() {
        return node();
    }

    @Override
    public TextViewPointer next() {
        return (TextViewPointer)super.next();
    }

    public int positionInFragment() {
        return positionInParent();
    }

    @Override
    public TextViewPointer prev() {
        return (TextViewPointer) super.prev();
    }

    public SentencePointer sentenceAtPositionInTextView(int positionInTextView) {
        return new SentencePointer(this, node().nodeIndexAtPosition(positionInTextView));
    }

    public ReaderTextView textView() {
        return content();
    }
}
