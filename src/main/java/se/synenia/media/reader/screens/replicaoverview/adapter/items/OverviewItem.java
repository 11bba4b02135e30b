package se.synenia.media.reader.screens.replicaoverview.adapter.items;

/**
 * An item of the replica overview list: the first page of an issue or one of its spreads.
 */
public interface OverviewItem {
    /**
     * The bookmark the item belongs to, which names its part or title in the navigator.
     */
    Bookmark getBookmark();

    boolean isSelected();
}
