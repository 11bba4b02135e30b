/*
 * Header row holding a display string; its id, equality and hash all derive from that string, so
 * headers with the same text are equal and share an id.
 */
package se.synenia.media.reader.screens.archive.adapter.items;

import java.util.Objects;

public class HeaderArchiveItem implements ArchiveAdapterItem {

    public final String headerString;

    public HeaderArchiveItem(String headerText) {
        this.headerString = headerText;
    }

    /**
     * The multiplication is done in int arithmetic, so it may wrap before widening to long; the
     * header text must be non-null here.
     */
    public long getId() {
        return 6131 * headerString.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HeaderArchiveItem that = (HeaderArchiveItem) o;
        return Objects.equals(headerString, that.headerString);

    }

    @Override
    public int hashCode() {
        return Objects.hash(headerString);
    }
}
