/*
 * Addresses one node by index inside the level that a LevelPointer resolves, and moves through
 * nodes in document order. next and prev step within the parent level and, when the parent pointer
 * is itself a Pointer, cross into the neighbouring parent's first or last node. At either end of
 * the document they return the current instance. Subclasses supply create, so navigation keeps the
 * concrete class. Every read resolves the parent level again and yields null, 0 or an empty string
 * when the level is missing or the index falls outside it.
 */
package se.synenia.media.reader.reader;

public abstract class Pointer<ParentLevelType extends DocumentLevel,
        NodeType extends DocumentNode,
        NodeContentType>
{
    /**
     * Source of the level whose nodes this pointer indexes; every read asks it for the level again
     * instead of keeping the level.
     */
    public final LevelPointer<ParentLevelType> parentPointer;
    public final int index;

    public Pointer(LevelPointer<ParentLevelType> parentPointer, int index) {
        this.parentPointer = parentPointer;
        ParentLevelType parentLevel = parentPointer.getLevel();
        // With no parent level or no nodes there is nothing to wrap against, so the index is
        // pinned to 0.
        if (parentLevel == null || parentLevel.nodes == null || parentLevel.nodes.length <= 0) {
            this.index = 0;
            return;
        }

        // A negative index counts back from the end: with 5 nodes, -1 gives 5 - 1 = 4, the last
        // node, which prev relies on when it asks for index -1 in the previous parent.
        this.index = index < 0 ? parentLevel.nodes.length - ((-index) %  parentLevel.nodes.length) : index;
    }

    /**
     * Casts the node's untyped content to this pointer's content type, so the subclass's type
     * parameters must match what the node actually returns.
     */
    public NodeContentType content() {
        if (node() == null) {
            return null;
        }
        //noinspection unchecked
        return (NodeContentType)node().content();
    }

    /**
     * Must return a pointer of the implementing class for the given parent and index; next and
     * prev build every neighbour through it, and the subclasses shown return this when both
     * arguments match their own.
     */
    abstract public Pointer<ParentLevelType, NodeType, NodeContentType> create(LevelPointer<ParentLevelType> parentPointer, int index);

    /**
     * Pointers are equal when they share concrete class, index and an equal parent pointer, so
     * equality follows the whole chain of parents; hashCode combines the same two fields.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        Pointer pointer = (Pointer) other;

        if (index != pointer.index) return false;
        return parentPointer != null ? parentPointer.equals(pointer.parentPointer) : pointer.parentPointer == null;
    }

    @Override
    public int hashCode() {
        int result = parentPointer != null ? parentPointer.hashCode() : 0;
        result = 31 * result + index;
        return result;
    }

    public int length() {
        ParentLevelType parentLevel = parentPointer.getLevel();
        if (parentLevel == null) {
            return 0;
        }
        return index < 0 || index >= parentLevel.nodes.length ? 0 : parentLevel.nodeAtIndex(index).length();
    }

    @SuppressWarnings("unchecked")
    public Pointer<ParentLevelType, NodeType, NodeContentType> next() {
        ParentLevelType parentLevel = parentPointer.getLevel();
        // Stays in this level while a following node exists, e.g. index 2 of 4 nodes moves to 3.
        if (parentLevel != null && index + 1 < parentLevel.nodes.length) {
            return create(parentPointer, index + 1);
        } else if (parentPointer instanceof Pointer) {
            // At the end of the parent level: continue with the first node
            // of the parent's next node.
            LevelPointer<ParentLevelType> nextParentPointer = parentPointer.next();
            // The parent returned itself because it could not move on, so this is the last node of
            // the document and is returned unchanged.
            if (nextParentPointer == parentPointer) {
                return this;
            }
            return create(nextParentPointer, 0);
        } else {
            return this;
        }
    }

    @SuppressWarnings("unchecked")
    public NodeType node() {
        ParentLevelType parentLevel = parentPointer.getLevel();
        if (parentLevel == null || index < 0 || index >= parentLevel.nodes.length) {
            return null;
        }
        return (NodeType) parentLevel.nodes[index];
    }

    public int positionInParent() {
        ParentLevelType parentLevel = parentPointer.getLevel();
        if (parentLevel == null) {
            return 0;
        }

        if (index < 0 || parentLevel.nodes.length == 0) {
            return 0;
        }
        // An index past the recorded start positions is clamped to the last recorded start.
        if (index >= parentLevel.startPositions.length) {
            return parentLevel.startPositions[parentLevel.startPositions.length - 1];
        } else {
            return parentLevel.startPositions[index];
        }
    }

    @SuppressWarnings("unchecked")
    public Pointer<ParentLevelType, NodeType, NodeContentType> prev() {
        if (index > 0) {
            return create(parentPointer, index - 1);
        } else if (parentPointer instanceof Pointer) {
            // At the start of the parent level: continue with the last node
            // of the parent's previous node.
            LevelPointer<ParentLevelType> prevParentPointer = parentPointer.prev();
            // No previous parent exists, so this is the first node and stays as it is.
            if (prevParentPointer == parentPointer) {
                return this;
            }
            // The constructor resolves -1 against the previous parent's level, which gives its
            // last node.
            return create(prevParentPointer, -1);
        } else {
            return this;
        }
    }

    public String text() {
        ParentLevelType parentLevel = parentPointer.getLevel();
        if (parentLevel == null) {
            return "";
        }
        return index < 0 || index >= parentLevel.nodes.length ? "" : parentLevel.nodeAtIndex(index).text();
    }

    /**
     * Offsets are relative to this node's text; String.substring throws IndexOutOfBoundsException
     * when they fall outside it or start exceeds end.
     */
    public String textInRange(int start, int end) {
        return text().substring(start, end);
    }

    public String textInRange(Range range) {
        return text().substring(range.start, range.end);
    }

    @Override
    public String toString() {
        return text();
    }
}
