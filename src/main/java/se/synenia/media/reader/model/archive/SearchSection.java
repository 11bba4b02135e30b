/*
 * Value object for the section of a search hit. Equality and hash both combine id and name, so two
 * sections with the same id but different names count as distinct.
 */
package se.synenia.media.reader.model.archive;

import java.util.Objects;

/**
 * Section of a search hit; name may be null.
 */
public class SearchSection {
    public final int id;
    public final String name;

    public SearchSection(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }
        final SearchSection section = (SearchSection) other;
        // Objects.equals lets two null names match.
        return this.id == section.id && Objects.equals(this.name, section.name);
    }

    public int hashCode() {
        return Objects.hash(this.id, this.name);
    }
}
