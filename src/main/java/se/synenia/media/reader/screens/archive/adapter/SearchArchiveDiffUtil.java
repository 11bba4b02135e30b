/*
 * Tells DiffUtil how the archive list changed between two snapshots. Rows with equal ids count as
 * the same item, and such a pair is redrawn only when the two items are not equal.
 */
package se.synenia.media.reader.screens.archive.adapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import se.synenia.media.reader.screens.archive.adapter.items.ArchiveAdapterItem;

import androidx.recyclerview.widget.DiffUtil;

public class SearchArchiveDiffUtil extends DiffUtil.Callback {
    private final List<ArchiveAdapterItem> oldItems;
    private final List<ArchiveAdapterItem> newItems;

    // Note the argument order: the new list comes first, the old list second.
    public SearchArchiveDiffUtil(List<ArchiveAdapterItem> newItems, List<ArchiveAdapterItem> oldItems) {
        // Both lists are copied, so clearing and refilling the adapter's list after the diff does
        // not shift the positions DiffUtil reads.
        this.oldItems = new ArrayList<>(oldItems);
        this.newItems = new ArrayList<>(newItems);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return Objects.equals(oldItems.get(oldItemPosition), newItems.get(newItemPosition));
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        ArchiveAdapterItem oldItem = oldItems.get(oldItemPosition);
        ArchiveAdapterItem newItem = newItems.get(newItemPosition);
        return Objects.equals(oldItem.getId(), newItem.getId());
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }
}
