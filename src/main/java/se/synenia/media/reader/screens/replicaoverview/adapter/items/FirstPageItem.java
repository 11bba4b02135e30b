/*
 * Row model for the first page of an issue in the overview. The "setters" build modified copies
 * through the copy constructor and leave the receiver untouched. This keeps old snapshots held by
 * a diff or a list unchanged while new ones are produced.
 */
package se.synenia.media.reader.screens.replicaoverview.adapter.items;

import androidx.annotation.Nullable;

import java.util.Objects;

import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.Media;

public final class FirstPageItem  implements OverviewItem{
    private IssueIdentifier issueIdentifier;
    private Media            image;
    private boolean          isExpanded;
    private boolean          isSelected;
    private boolean          isLoading;
    private String           name;
    private int              pageNumber;
    private Bookmark         bookmark;
    private int              spreadId;
    private boolean          showTitle;

    public FirstPageItem(Media image, IssueIdentifier issueIdentifier, String name, int pageNumber, Bookmark bookmark,
                         boolean isSelected, int spreadId, boolean showTitle) {
        this.issueIdentifier = issueIdentifier;
        this.image = image;
        // New items always start collapsed and not loading, whatever the caller's other arguments.
        this.isExpanded = false;
        this.pageNumber = pageNumber;
        this.bookmark = bookmark;
        this.name = name;
        this.isSelected = isSelected;
        this.isLoading = false;
        this.spreadId = spreadId;
        this.showTitle = showTitle;
    }

    /**
     * Shallow copy: the identifier, media and bookmark references are shared with the source item.
     */
    public FirstPageItem(FirstPageItem item) {
        this.issueIdentifier = item.issueIdentifier;
        this.image = item.image;
        this.isExpanded = item.isExpanded;
        this.pageNumber = item.pageNumber;
        this.bookmark = item.bookmark;
        this.name = item.name;
        this.isSelected = item.isSelected;
        this.isLoading = item.isLoading;
        this.spreadId = item.spreadId;
        this.showTitle = item.showTitle;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        FirstPageItem that = (FirstPageItem) obj;
        // Spread id does not take part in equality, so two items that differ only in spread id are
        // equal.
        return isExpanded == that.isExpanded && isSelected == that.isSelected && pageNumber == that.pageNumber && isLoading == that.isLoading && showTitle == that.showTitle && Objects.equals(issueIdentifier,
                that.issueIdentifier) && Objects.equals(image, that.image) && Objects.equals(name, that.name) && Objects.equals(
                bookmark, that.bookmark);
    }

    @Override
    public Bookmark getBookmark() {
        return bookmark;
    }

    public Media getImage() {
        return image;
    }

    public IssueIdentifier getIssueIdentifier() {
        return issueIdentifier;
    }

    public String getName() {
        return name;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getSpreadId() {
        return spreadId;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, spread id excluded, so equal items hash alike.
        return Objects.hash(issueIdentifier, showTitle, isLoading, image, isExpanded, isSelected, name, pageNumber,
                 bookmark);
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public boolean isLoading() {
        return isLoading;
    }

    @Override
    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Returns a copy. Callers must store the returned item, because the receiver keeps its old
     * flag.
     */
    public FirstPageItem setIsExpanded(boolean isExpanded) {
        FirstPageItem item  = new FirstPageItem(this);
        item.isExpanded = isExpanded;
        return item;
    }

    /**
     * Returns a copy with the loading flag changed; IssueDataManager uses this to toggle spinners
     * without mutating shared items.
     */
    public FirstPageItem setLoading(boolean isLoading) {
        FirstPageItem item = new FirstPageItem(this);
        item.isLoading = isLoading;
        return item;
    }

    /**
     * With an argument it returns a copy with the flag changed; the overload without an argument
     * reads the flag.
     */
    public FirstPageItem showTitle(boolean showTitle) {
        FirstPageItem item = new FirstPageItem(this);
        item.showTitle = showTitle;
        return item;
    }

    public boolean showTitle() {
        return showTitle;
    }
}
