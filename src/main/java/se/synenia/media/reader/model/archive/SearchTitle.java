/*
 * Value object for the title of a search hit, compared on both id and a possibly null name. Equal
 * titles give equal hash codes, because both methods use the same two fields.
 */
package se.synenia.media.reader.model.archive;

import java.util.Objects;

/**
 * Title of a search hit; its id and the issue id together form the IssueIdentifier.
 */
public class SearchTitle {
    private final int id;
    private final String name;

    public SearchTitle(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Requires an exact class match, so subclasses never compare equal.
        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }
        final SearchTitle title = (SearchTitle) other;
        return this.id == title.id && Objects.equals(this.name, title.name);
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public int hashCode() {
        return Objects.hash(this.id, this.name);
    }
}
