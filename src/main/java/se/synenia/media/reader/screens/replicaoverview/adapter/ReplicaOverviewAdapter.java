/*
 * Displays a list of overview items in a RecyclerView using two row kinds: spread rows for
 * SpreadItem and issue-title rows for every other item. Clicks and show/hide requests from bound
 * rows go through two fixed internal listeners. Those listeners read the externally set listener
 * fields when the event happens, so the setters can be called before or after rows are bound. New
 * lists arrive through setItems, which diffs them against the current list and sends fine-grained
 * change notifications instead of a full refresh.
 */
package se.synenia.media.reader.screens.replicaoverview.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.R;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.replica.ReplicaOverviewSpread;
import se.synenia.media.reader.screens.replicaoverview.adapter.items.FirstPageItem;
import se.synenia.media.reader.screens.replicaoverview.adapter.items.OverviewItem;
import se.synenia.media.reader.screens.replicaoverview.adapter.items.SpreadItem;
import se.synenia.media.reader.screens.replicaoverview.adapter.viewholder.FirstPageViewHolder;
import se.synenia.media.reader.screens.replicaoverview.adapter.viewholder.PageClickListener;
import se.synenia.media.reader.screens.replicaoverview.adapter.viewholder.PageViewHolder;

import androidx.recyclerview.widget.DiffUtil;

public class ReplicaOverviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private static final int VIEW_TYPE_REPLICA_PAGE = 1;
  private static final int VIEW_TYPE_REPLICA_ISSUE_INFO = 2;
  private final List<OverviewItem> items;
  private IssueHandlerListener issueHandlerListener;
  private PageClickListener pageClickListener;

  /**
   * Holders keep a reference to this delegate rather than the caller's listener, so rows bound
   * before setPageClickListener still reach the current listener. While no listener is set, clicks
   * are dropped.
   */
  private PageClickListener internalPageClickListener = new PageClickListener() {
    @Override
    public void onPageClick(IssueIdentifier issueIdentifier, int spreadId, int position) {
      if (pageClickListener != null) {
        pageClickListener.onPageClick(issueIdentifier, spreadId, position);
      }
    }
  };
  /**
   * Forwards show/hide requests from title rows the same way as page clicks. The listener is
   * looked up at call time, and nothing happens while none is set.
   */
  private FirstPageViewHolder.ShowHideClickListener showHideIssueListener = new FirstPageViewHolder.ShowHideClickListener() {
    @Override
    public void hideIssues(IssueIdentifier issueIdentifier) {
      if (issueHandlerListener != null) {
        issueHandlerListener.hideIssues(issueIdentifier);
      }
    }

    @Override
    public void showIssues(IssueIdentifier issueIdentifier) {
      if (issueHandlerListener != null) {
        issueHandlerListener.showIssues(issueIdentifier);
      }
    }
  };

  public ReplicaOverviewAdapter() {
    this.items = new ArrayList<>();
  }

  /**
   * Returns null for an out-of-range position instead of throwing, so callers must check the
   * result.
   */
  public OverviewItem getItemAt(int position) {
    if (position < 0 || position >= items.size()) {
      return null;
    }
    return items.get(position);
  }

  @Override
  public int getItemCount() {
    return this.items.size();
  }

  /**
   * Any item that is not a SpreadItem, such as a FirstPageItem, gets the issue-info type.
   */
  @Override
  public int getItemViewType(int position) {
    OverviewItem overviewItem = items.get(position);
    if (overviewItem instanceof SpreadItem) {
      return VIEW_TYPE_REPLICA_PAGE;
    }
    return VIEW_TYPE_REPLICA_ISSUE_INFO;
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    // The item cast relies on getItemViewType having chosen this holder class for the same
    // position.
    if (holder instanceof PageViewHolder) {
      PageViewHolder viewHolder = (PageViewHolder) holder;
      SpreadItem item = (SpreadItem) items.get(position);
      viewHolder.bind(
          item,
          item.isSelected(),
          internalPageClickListener
      );
    }
    else if (holder instanceof FirstPageViewHolder) {
      FirstPageViewHolder viewHolder = (FirstPageViewHolder) holder;
      FirstPageItem item = (FirstPageItem) items.get(position);
      viewHolder.bind(
          item,
          item.isSelected(),
          showHideIssueListener,
          internalPageClickListener
      );
    }
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    View view;
    // Only the issue-info type gets the title layout; every other view type falls through to the
    // spread layout.
    if (viewType == VIEW_TYPE_REPLICA_ISSUE_INFO) {
      view = inflater.inflate(R.layout.item_replica_issue_title, parent, false);
      return new FirstPageViewHolder(view);
    }

    view = inflater.inflate(R.layout.replica_overview_spread, parent, false);
    return new PageViewHolder(view);
  }

  @Override
  public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
    super.onViewRecycled(holder);
    // Page holders' root view is a ReplicaOverviewSpread, and it is asked to recycle itself when
    // RecyclerView returns the holder to its pool.
    if (holder instanceof PageViewHolder) {
      ((ReplicaOverviewSpread) holder.itemView).recycle();
    }
  }

  public void setIssueHandlerListener(IssueHandlerListener issueHandlerListener) {
    this.issueHandlerListener = issueHandlerListener;
  }

  public void setItems(List<OverviewItem> newItems) {
    // The callback takes the new list first and the old list second. The diff is computed before
    // the backing list is replaced, and updates are dispatched only afterwards, so the adapter's
    // counts already match the new list when the notifications arrive.
    ReplicaOverviewDiffUtil diffCallback = new ReplicaOverviewDiffUtil(newItems, this.items);
    DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);
    this.items.clear();
    this.items.addAll(newItems);
    diffResult.dispatchUpdatesTo(this);
  }

  public void setPageClickListener(PageClickListener pageClickListener) {
    this.pageClickListener = pageClickListener;
  }

  /**
   * Implemented by whoever owns the adapter to react when a title row asks to hide or show an
   * issue's pages.
   */
  public interface IssueHandlerListener {
    void hideIssues(IssueIdentifier issueIdentifier);

    void showIssues(IssueIdentifier issueIdentifier);
  }
}
