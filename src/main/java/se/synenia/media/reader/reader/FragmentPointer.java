/*
 * Points at one fragment by its index within the document and steps between fragments, skipping
 * those that are not readable. It also resolves a position inside the fragment to a text-view
 * pointer. Its position in the document is its start within the parent.
 */
package se.synenia.media.reader.reader;

import se.synenia.media.reader.model.articlereader.DocumentFragment;

public class FragmentPointer extends Pointer<Document, FragmentLevel, DocumentFragment>
        implements LevelPointer<FragmentLevel> {

    public FragmentPointer(LevelPointer<Document> parent, int id) {
        super(parent, id);
    }

    private boolean hasNext() {
        return index < parentPointer.getLevel().nodes.length - 1;
    }

    @Override
    public FragmentPointer create(LevelPointer<Document> parent, int index) {
        // Returns this pointer when parent and index already match, instead of creating a new one.
        if (parentPointer == parent && this.index == index) {
            return this;
        }
        return new FragmentPointer(parent, index);
    }

    public DocumentFragment fragment() {
        return content();
    }

    @Override
    public FragmentLevel getLevel() {
        return node();
    }


    @Override
    public FragmentPointer next() {
        FragmentPointer next = (FragmentPointer) super.next();
        if (next == this) {
            return this;
        }
        // Jump to next fragment that is readable.
        while (next.hasNext() && (next.fragment() != null && !next.fragment().isReadable())) {
            FragmentPointer temp = next.next();
            if (temp == next) {
                // Do not endless loop with invalid fragment pointer.
                break;
            }
            next = temp;
        }
        return next;
    }

    public int positionInDocument() {
        return positionInParent();
    }

    @Override
    public FragmentPointer prev() {
        FragmentPointer prev = (FragmentPointer) super.prev();
        if (prev == this) {
            return this;
        }
        // Jump to previous fragment that has read rights.
        while (prev.fragment() != null && !prev.fragment().isReadable()) {
            FragmentPointer temp = prev.prev();
            if (temp == prev) {
                // Do not endless loop with invalid fragment pointer.
                break;
            }
            prev = temp;
        }
        return prev;
    }

    public TextViewPointer textViewAtPositionInFragment(int positionInFragment) {
        // Positions outside the fragment clamp to its first or last text view.
        int textViewInd = node().nodeIndexAtPosition(positionInFragment);
        return new TextViewPointer(this, textViewInd);
    }
}
