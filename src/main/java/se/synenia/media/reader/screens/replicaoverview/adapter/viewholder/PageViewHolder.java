/*
 * Binds a SpreadItem to a cell whose root view is a ReplicaOverviewSpread. It passes the spread's
 * pages, media, issue and selection to that view, along with the loading state and the click
 * listener.
 */
package se.synenia.media.reader.screens.replicaoverview.adapter.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import se.synenia.media.reader.replica.ReplicaOverviewSpread;
import se.synenia.media.reader.screens.replicaoverview.adapter.items.SpreadItem;

/**
 * Holds the UI-stuff for one replica spread.
 */
public class PageViewHolder extends RecyclerView.ViewHolder {

    public PageViewHolder(View overviewSpread) {
        super(overviewSpread);
    }

    /**
     * Selection comes from the isSelected argument, not from item.isSelected().
     */
    public void bind(SpreadItem item, boolean isSelected, PageClickListener clickListener) {
        // The holder must be created with a ReplicaOverviewSpread as its item view; otherwise this
        // cast throws ClassCastException.
        ReplicaOverviewSpread overviewSpread = (ReplicaOverviewSpread) itemView;
        overviewSpread.set(item.getSpreadId(),
                item.getLeftPageNumber(),
                item.getRightPageNumber(),
                item.getLeftMedia(),
                item.getRightMedia(),
                item.getIssueIdentifier(),
                isSelected
        );
        overviewSpread.setIsLoading(item.isLoading());
        overviewSpread.setPageClickListener(clickListener);
    }

}
