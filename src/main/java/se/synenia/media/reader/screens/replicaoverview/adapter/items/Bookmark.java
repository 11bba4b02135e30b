/*
 * Pairs a display name with an issue identifier. Equality and hashing use both fields, which lets
 * bookmark lists be deduplicated by value.
 */
package se.synenia.media.reader.screens.replicaoverview.adapter.items;

import androidx.annotation.Nullable;

import java.util.Objects;

import se.synenia.media.reader.model.IssueIdentifier;

public class Bookmark {
    public final String          name;
    private final IssueIdentifier issueIdentifier;

    public Bookmark(String name, IssueIdentifier issueIdentifier) {
        this.name = name;
        this.issueIdentifier = issueIdentifier;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        // Only exact Bookmark instances compare equal; subclasses never do.
        if (obj == null || getClass() != obj.getClass()) return false;
        Bookmark bookmark = (Bookmark) obj;
        return Objects.equals(name, bookmark.name) && Objects.equals(issueIdentifier,
                bookmark.issueIdentifier);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, issueIdentifier);
    }
}
