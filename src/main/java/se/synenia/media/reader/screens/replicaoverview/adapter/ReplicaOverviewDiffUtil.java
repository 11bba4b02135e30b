/*
 * Tells DiffUtil how two snapshots of overview items relate. Identity is by issue plus page number
 * for first pages, and by issue plus spread id for spreads. Contents are compared by the fields
 * that affect a row's appearance. An old and a new item of different classes never match, so a
 * change of type shows up as a removal plus an insertion.
 */
package se.synenia.media.reader.screens.replicaoverview.adapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import se.synenia.media.reader.screens.replicaoverview.adapter.items.FirstPageItem;
import se.synenia.media.reader.screens.replicaoverview.adapter.items.OverviewItem;
import se.synenia.media.reader.screens.replicaoverview.adapter.items.SpreadItem;

import androidx.recyclerview.widget.DiffUtil;

public class ReplicaOverviewDiffUtil extends DiffUtil.Callback {
    private List<OverviewItem> oldItems;
    private List<OverviewItem>   newItems;

    /**
     * Argument order is new list, then old list. Both are copied, so later changes to the lists
     * passed in do not affect the calculation.
     */
    public ReplicaOverviewDiffUtil(List<OverviewItem> newList, List<OverviewItem> oldList) {
        this.oldItems = new ArrayList<>(oldList);
        this.newItems = new ArrayList<>(newList);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        OverviewItem oldItem = this.oldItems.get(oldItemPosition);
        OverviewItem newItem = this.newItems.get(newItemPosition);

        if (oldItem instanceof FirstPageItem && newItem instanceof FirstPageItem) {
            FirstPageItem oldIssue = (FirstPageItem) oldItem;
            FirstPageItem newIssue = (FirstPageItem) newItem;
            // The image is compared by reference, so two distinct but equal Media objects count as
            // a change and the row is rebound. Name, bookmark and spread id do not take part in
            // this comparison.
            return oldIssue.getIssueIdentifier().equals(newIssue.getIssueIdentifier())
                && oldIssue.getPageNumber() == newIssue.getPageNumber()
                && oldIssue.getImage() == newIssue.getImage()
                && oldIssue.isExpanded() == newIssue.isExpanded()
                && oldIssue.showTitle() == newIssue.showTitle()
                && oldIssue.isLoading() == newIssue.isLoading()
                && oldIssue.isSelected() == newIssue.isSelected();
        }
        else if (oldItem instanceof SpreadItem && newItem instanceof SpreadItem) {
            SpreadItem oldSpread = (SpreadItem) oldItem;
            SpreadItem newSpread = (SpreadItem) newItem;
            // Page media are compared with Objects.equals, because either side of a spread may
            // have no page and therefore null media.
            return oldSpread.getLeftPageNumber() == newSpread.getLeftPageNumber()
                && oldSpread.getRightPageNumber() == newSpread.getRightPageNumber()
                && Objects.equals(oldSpread.getLeftMedia(), newSpread.getLeftMedia())
                && Objects.equals(oldSpread.getRightMedia(), newSpread.getRightMedia())
                && oldSpread.isLoading() == newSpread.isLoading()
                && oldSpread.isSelected() == newSpread.isSelected();
        }
        // Mixed types are never reported as having the same contents.
        return false;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        OverviewItem oldItem = oldItems.get(oldItemPosition);
        OverviewItem newItem = newItems.get(newItemPosition);

        if (oldItem instanceof FirstPageItem && newItem instanceof FirstPageItem) {
            FirstPageItem oldFirstPage = (FirstPageItem) oldItem;
            FirstPageItem newFirstPage = (FirstPageItem) newItem;
            // First pages are matched on issue and page number, not spread id.
            return oldFirstPage.getIssueIdentifier().equals(newFirstPage.getIssueIdentifier())
                    && oldFirstPage.getPageNumber() == newFirstPage.getPageNumber();
        }
        else if (oldItem instanceof SpreadItem && newItem instanceof SpreadItem) {
            SpreadItem oldSpread = (SpreadItem) oldItem;
            SpreadItem newSpread = (SpreadItem) newItem;
            // Spreads are matched on issue and spread id, so a spread whose page numbers change is
            // still the same row and only gets rebound.
            return oldSpread.getIssueIdentifier().equals(newSpread.getIssueIdentifier())
                    && oldSpread.getSpreadId() == newSpread.getSpreadId();
        }
        return false;
    }

    @Override
    public int getNewListSize() {
        return this.newItems.size();
    }

    @Override
    public int getOldListSize() {
        return this.oldItems.size();
    }
}
