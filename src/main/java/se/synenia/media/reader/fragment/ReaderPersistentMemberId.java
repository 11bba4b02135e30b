/*
 * Key for a ReaderPersistentMember made of a context issue identifier, an issue identifier and a
 * page position. It can be written to a Bundle and read back, and equals and hashCode compare all
 * three parts so separately built keys with the same parts match.
 */
package se.synenia.media.reader.fragment;

import android.os.Bundle;

import se.synenia.media.reader.model.IssueIdentifier;

/**
 * Identifies a ReaderPersistentMember. Either by calling store() to store the
 * id pieces to a Bundle, or by constructing a ReaderPersistentMemberId directly.
 */
public class ReaderPersistentMemberId {
    private IssueIdentifier contextIdentifier;
    private IssueIdentifier issueIdentifier;
    private int pagePos;

    public ReaderPersistentMemberId(Bundle bundle) {
        // The context identifier is optional: store writes it only when non-null, so its absence
        // reads back as null.
        this.contextIdentifier = bundle.containsKey("contextIssueId") ? bundle.getParcelable("contextIssueId") : null;
        this.issueIdentifier = bundle.getParcelable("issueid");
        this.pagePos = bundle.getInt("pagepos");
    }

    public ReaderPersistentMemberId(IssueIdentifier contextIdentifier, IssueIdentifier
            issueIdentifier, int pagePos) {
        this.contextIdentifier = contextIdentifier;
        this.issueIdentifier = issueIdentifier;
        this.pagePos = pagePos;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReaderPersistentMemberId that = (ReaderPersistentMemberId) o;

        // Context identifiers match when both are null or both are equal; issueIdentifier is
        // dereferenced here and in hashCode, so it must be non-null.
        if (pagePos != that.pagePos) return false;
        if (contextIdentifier == null) {
            if (that.contextIdentifier != null) return false;
        } else {
            if (that.contextIdentifier == null) return false;
            if (!contextIdentifier.equals(that.contextIdentifier)) return false;
        }
        if (!issueIdentifier.equals(that.issueIdentifier)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the parts with the usual 31 multiplier, treating a null context as 0, which
        // keeps it consistent with equals.
        int result = contextIdentifier != null ? contextIdentifier.hashCode() : 0;
        result = 31 * result + issueIdentifier.hashCode();
        result = 31 * result + pagePos;
        return result;
    }

    /**
     * Keys match those read by the Bundle constructor.
     */
    public void store(Bundle outState) {
        if (this.contextIdentifier != null) outState.putParcelable("contextIssueId", this.contextIdentifier);
        outState.putParcelable("issueid", this.issueIdentifier);
        outState.putInt("pagepos", this.pagePos);
    }
}
