/*
 * Value object for one two-page spread in the replica overview list, holding both pages' media and
 * numbers, the issue, a bookmark, and selection and loading flags. Fields have no setters;
 * setLoading returns a changed copy built by the copy constructor. equals and hashCode cover all
 * nine fields, so any changed flag yields an unequal item.
 */
package se.synenia.media.reader.screens.replicaoverview.adapter.items;

import java.util.Objects;

import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.Media;

public final class SpreadItem implements OverviewItem {
    private IssueIdentifier issueIdentifier;
    private int spreadId;
    private Media leftMedia;
    private Media rightMedia;
    private int leftPageNumber;
    private int rightPageNumber;
    private boolean isSelected;
    private Bookmark bookmark;
    private boolean isLoading;

    public SpreadItem(int spreadId, int leftPageNumber, int rightPageNumber,
                      Media left, Media right, IssueIdentifier issueIdentifier, Bookmark bookmark, boolean isSelected) {
        super();
        this.issueIdentifier   = issueIdentifier;
        this.spreadId       = spreadId;
        this.leftMedia      = left;
        this.rightMedia     = right;
        this.leftPageNumber = leftPageNumber;
        this.rightPageNumber= rightPageNumber;
        this.isSelected     = isSelected;
        this.bookmark       = bookmark;
        // Every item starts out not loading; only setLoading produces one that is.
        this.isLoading      = false;
    }

    /**
     * Shallow copy: the Media, Bookmark and IssueIdentifier references are shared with the source
     * item, not duplicated.
     */
    public SpreadItem(SpreadItem item) {
        super();
        this.issueIdentifier   = item.issueIdentifier;
        this.spreadId       = item.spreadId;
        this.leftMedia      = item.leftMedia;
        this.rightMedia     = item.rightMedia;
        this.leftPageNumber = item.leftPageNumber;
        this.rightPageNumber= item.rightPageNumber;
        this.isSelected     = item.isSelected;
        this.bookmark       = item.bookmark;
        this.isLoading      = item.isLoading;
    }

    @Override
    public Bookmark getBookmark() {
        return bookmark;
    }

    public IssueIdentifier getIssueIdentifier() {
        return issueIdentifier;
    }

    public Media getLeftMedia() {
        return leftMedia;
    }

    public int getLeftPageNumber() {
        return leftPageNumber;
    }

    public Media getRightMedia() {
        return rightMedia;
    }

    public int getRightPageNumber() {
        return rightPageNumber;
    }

    public int getSpreadId() {
        return spreadId;
    }

    public boolean isLoading() {
        return isLoading;
    }

    @Override
    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Immutable update of loading state.
     */
    public SpreadItem setLoading(boolean isLoading) {
        // Copies first so the receiver stays unchanged, and callers must use the returned item.
        // Example: item.setLoading(true) leaves item.isLoading() false and returns a copy that
        // answers true.
        SpreadItem item = new SpreadItem(this);
        item.isLoading = isLoading;
        return item;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)  {
            return true;
        }

        // The class is final, so this class comparison accepts only SpreadItem instances.
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        else {
            final SpreadItem that = (SpreadItem) o;

            // Primitive fields are compared first, then the object fields through Objects.equals,
            // which treats two nulls as equal.
            return this.spreadId == that.spreadId &&
                    this.leftPageNumber == that.leftPageNumber &&
                    this.rightPageNumber == that.rightPageNumber &&
                    this.isSelected == that.isSelected &&
                    this.isLoading == that.isLoading &&
                    Objects.equals(this.issueIdentifier, that.issueIdentifier) &&
                    Objects.equals(this.leftMedia, that.leftMedia) &&
                    Objects.equals(this.rightMedia, that.rightMedia) &&
                    Objects.equals(this.bookmark, that.bookmark);
        }
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal items always hash alike.
        return Objects.hash(issueIdentifier, spreadId, isLoading, leftMedia, rightMedia, leftPageNumber, rightPageNumber, isSelected, bookmark);
    }

}
