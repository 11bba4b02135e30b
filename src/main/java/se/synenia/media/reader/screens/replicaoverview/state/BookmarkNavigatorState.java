package se.synenia.media.reader.screens.replicaoverview.state;

import java.util.Objects;

/**
 * What the bookmark navigator shows: the name of the current bookmark and whether there is one
 * before and after it. Compared by value, so that an unchanged state is not emitted again.
 */
public class BookmarkNavigatorState {

    public final String label;
    public final boolean hasNext;
    public final boolean hasPrevious;

    public BookmarkNavigatorState(String label, boolean hasNext, boolean hasPrevious) {
        this.label = label;
        this.hasNext = hasNext;
        this.hasPrevious = hasPrevious;
    }

    /**
     * True when there is no name to show and no bookmark to move to.
     */
    public boolean isEmpty() {
        // Null and empty labels both count as no name, though equals tells them apart.
        return (label == null || label.isEmpty()) && !hasNext && !hasPrevious;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BookmarkNavigatorState that = (BookmarkNavigatorState) o;
        return hasNext == that.hasNext && hasPrevious == that.hasPrevious && Objects.equals(label, that.label);
    }

    @Override
    public int hashCode() {
        // The hash uses the same three fields as equals, so equal states hash alike.
        return Objects.hash(label, hasNext, hasPrevious);
    }
}
