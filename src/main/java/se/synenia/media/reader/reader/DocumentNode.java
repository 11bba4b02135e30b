/*
 * Tree node base: text, length, typed content, and a parent link set by the enclosing level.
 */
package se.synenia.media.reader.reader;

public abstract class DocumentNode<ParentType extends DocumentLevel, NodeContentType> {
    public ParentType parent;

    public abstract NodeContentType content();

    public abstract int length();

    public ParentType parent() {
        return parent;
    }

    public abstract String text();
}
