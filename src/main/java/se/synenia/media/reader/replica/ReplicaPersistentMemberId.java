/*
 * Identifies a replica item by its issue, item position and single-page flag, and carries those
 * three values through an Android Bundle so the identity survives saved instance state. store
 * writes them under fixed keys that the Bundle constructor reads back, so the two must use the
 * same keys. equals and hashCode cover all three values, so an instance rebuilt from a Bundle
 * matches the one that was stored, including in hash-based collections.
 */
package se.synenia.media.reader.replica;

import android.os.Bundle;

import se.synenia.media.reader.model.IssueIdentifier;

public class ReplicaPersistentMemberId {

    private final IssueIdentifier issueIdentifier;
    private final int itemPos;
    private final boolean itemIsSinglePage;

    private static final String PERSISTENT_ISSUE_ID = "issueid";
    private static final String PERSISTENT_ITEM_POS = "itempos";
    private static final String PERSISTENT_SINGLE_PAGE = "singlepage";

    public ReplicaPersistentMemberId(final IssueIdentifier issueIdentifier, final int itemPos,
                                     final boolean itemIsSinglePage) {
        this.issueIdentifier = issueIdentifier;
        this.itemPos = itemPos;
        this.itemIsSinglePage = itemIsSinglePage;
    }

    /**
     * If a key is absent, getInt returns 0, getBoolean returns false and getParcelable returns
     * null, so a Bundle that was never passed to store yields position 0, not single page and a
     * null issue.
     */
    public ReplicaPersistentMemberId(final Bundle savedInstanceState) {
        issueIdentifier = savedInstanceState.getParcelable(PERSISTENT_ISSUE_ID);
        itemPos = savedInstanceState.getInt(PERSISTENT_ITEM_POS);
        itemIsSinglePage = savedInstanceState.getBoolean(PERSISTENT_SINGLE_PAGE);
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final ReplicaPersistentMemberId that = (ReplicaPersistentMemberId) o;
        if (itemPos != that.itemPos) return false;
        if (itemIsSinglePage != that.itemIsSinglePage) return false;
        // Two null issue identifiers count as equal and a null against a non-null one as unequal,
        // which agrees with hashCode mapping a null identifier to 0.
        if (issueIdentifier == null && that.issueIdentifier == null) return true;
        else if (issueIdentifier != null && that.issueIdentifier != null) return issueIdentifier.equals(
            that.issueIdentifier);
        else return false;
    }

    @Override
    public int hashCode() {
        int result = issueIdentifier == null ? 0 : issueIdentifier.hashCode();
        // With a null issue, position 3 and single page this gives (0 * 31 + 3) * 31 + 1 = 94.
        result = 31 * result + itemPos;
        result = 31 * result + (itemIsSinglePage ? 1 : 0);
        return result;
    }

    public void store(final Bundle savedInstanceState) {
        savedInstanceState.putParcelable(PERSISTENT_ISSUE_ID, issueIdentifier);
        savedInstanceState.putInt(PERSISTENT_ITEM_POS, itemPos);
        savedInstanceState.putBoolean(PERSISTENT_SINGLE_PAGE, itemIsSinglePage);
    }
}
