/*
 * Feeds the archive and search RecyclerView from one list of items that may mix issues, article
 * hits, replica hits, headers, a loading row and a retry row. Each item's class picks its view
 * type, the view type picks the layout and view holder, and binding casts the item back to that
 * class. Item, download, delete and retry clicks are pushed into RxJava subjects and exposed as
 * streams that subscribers can only read. setItems replaces the list and uses DiffUtil to send
 * only the changed positions to the RecyclerView.
 */
package se.synenia.media.reader.screens.archive.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.R;
import se.synenia.media.reader.screens.archive.adapter.items.ArchiveAdapterItem;
import se.synenia.media.reader.screens.archive.adapter.items.HeaderArchiveItem;
import se.synenia.media.reader.screens.archive.adapter.items.IssueArchiveItem;
import se.synenia.media.reader.screens.archive.adapter.items.LoadingArchiveItem;
import se.synenia.media.reader.screens.archive.adapter.items.RetryArchiveItem;
import se.synenia.media.reader.screens.archive.adapter.items.SearchArticleItem;
import se.synenia.media.reader.screens.archive.adapter.items.SearchReplicaItem;
import se.synenia.media.reader.screens.archive.adapter.viewholder.ArticleViewHolder;
import se.synenia.media.reader.screens.archive.adapter.viewholder.HeaderViewHolder;
import se.synenia.media.reader.screens.archive.adapter.viewholder.IssueViewHolder;
import se.synenia.media.reader.screens.archive.adapter.viewholder.LoadingViewHolder;
import se.synenia.media.reader.screens.archive.adapter.viewholder.ReplicaViewHolder;
import se.synenia.media.reader.screens.archive.adapter.viewholder.RetryViewHolder;
import se.synenia.media.reader.screens.archive.adapter.viewholder.listeners.ItemClickListener;

import androidx.recyclerview.widget.DiffUtil;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

public class SearchArchiveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The adapter owns this list; setItems copies into it rather than keeping the caller's list.
     */
    private final List<ArchiveAdapterItem> items = new ArrayList<>();
    /**
     * These codes are shared by getItemViewType and onCreateViewHolder, so a change to one value
     * must be made in both.
     */
    public static final int VIEW_TYPE_UNKNOWN = 0;
    public static final int VIEW_TYPE_ISSUE = 1;
    public static final int VIEW_TYPE_ARTICLE = 2;
    public static final int VIEW_TYPE_REPLICA = 3;
    public static final int VIEW_TYPE_HEADER = 4;
    public static final int VIEW_TYPE_LOADING = 5;
    public static final int VIEW_TYPE_RETRY = 6;
    /**
     * Each subject is exposed through hide(), so subscribers can read clicks but cannot push
     * events in. A PublishSubject delivers only to observers subscribed at the moment of the
     * click, so earlier clicks are not replayed.
     */
    private final PublishSubject<ArchiveAdapterItem> itemClickListenerSubject = PublishSubject.create();
    public Observable<ArchiveAdapterItem> itemClickStream = itemClickListenerSubject.hide();
    private final PublishSubject<Object> retryClickListenerSubject = PublishSubject.create();
    public Observable<Object> retryClickStream = retryClickListenerSubject.hide();
    private final PublishSubject<ArchiveAdapterItem> downloadClickListenerSubject = PublishSubject.create();
    public Observable<ArchiveAdapterItem> downloadClickStream = downloadClickListenerSubject.hide();
    private final PublishSubject<ArchiveAdapterItem> deleteClickListenerSubject = PublishSubject.create();
    public Observable<ArchiveAdapterItem> deleteClickStream = deleteClickListenerSubject.hide();
    /**
     * The listeners given to view holders forward the clicked item straight into the matching
     * subject.
     */
    private final ItemClickListener itemClickListener = itemClickListenerSubject::onNext;
    private final ItemClickListener downloadClickListener = downloadClickListenerSubject::onNext;
    private final ItemClickListener deleteClickListener = deleteClickListenerSubject::onNext;

    /**
     * Lets header, loading and retry rows stretch across all columns. Under any layout manager
     * other than StaggeredGridLayoutManager the params are of another type and nothing changes.
     */
    private void setFullSpan(View itemView) {
        ViewGroup.LayoutParams lp = itemView.getLayoutParams();
        if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
            StaggeredGridLayoutManager.LayoutParams sglp = (StaggeredGridLayoutManager.LayoutParams) lp;
            sglp.setFullSpan(true);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The diff callback compares these same ids to decide whether two rows are the same item.
        return items.get(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        // The first matching instanceof wins; an item of none of these classes maps to
        // VIEW_TYPE_UNKNOWN.
        ArchiveAdapterItem item = items.get(position);
        if (item instanceof IssueArchiveItem) {
            return VIEW_TYPE_ISSUE;
        } else if (item instanceof SearchArticleItem) {
            return VIEW_TYPE_ARTICLE;
        } else if (item instanceof SearchReplicaItem) {
            return VIEW_TYPE_REPLICA;
        } else if (item instanceof HeaderArchiveItem) {
            return VIEW_TYPE_HEADER;
        } else if (item instanceof LoadingArchiveItem) {
            return VIEW_TYPE_LOADING;
        } else if (item instanceof RetryArchiveItem) {
            return VIEW_TYPE_RETRY;
        } else {
            return VIEW_TYPE_UNKNOWN;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ArchiveAdapterItem archiveItem = items.get(position);

        // The holder was created for the view type of this same position, so each cast to the item
        // class matches. Loading and unknown holders fall through every branch and are left
        // unbound.
        if (holder instanceof IssueViewHolder) {
            IssueViewHolder issueViewHolder = (IssueViewHolder) holder;
            IssueArchiveItem item = (IssueArchiveItem) archiveItem;
            issueViewHolder.bind(item, item.isLoading, item.downloadProgress, itemClickListener, downloadClickListener, deleteClickListener);
        } else if (holder instanceof ArticleViewHolder) {
            ArticleViewHolder articleViewHolder = (ArticleViewHolder) holder;
            SearchArticleItem item = (SearchArticleItem) archiveItem;
            articleViewHolder.bind(item, item.isLoading, itemClickListener);
        } else if (holder instanceof ReplicaViewHolder) {
            ReplicaViewHolder replicaViewHolder = (ReplicaViewHolder) holder;
            SearchReplicaItem item = (SearchReplicaItem) archiveItem;
            replicaViewHolder.bind(item, item.isLoading, itemClickListener);
        } else if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            HeaderArchiveItem item = (HeaderArchiveItem) archiveItem;
            headerViewHolder.bind(item.headerString);
        } else if (holder instanceof RetryViewHolder) {
            RetryViewHolder retryViewHolder = (RetryViewHolder) holder;
            // Retry rows carry no item, so the click just emits true as a signal.
            retryViewHolder.bind(() -> retryClickListenerSubject.onNext(true));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Issue, article and replica cells take one column; the other three types are set to full
        // span before their holder is created.
        if (viewType == VIEW_TYPE_ISSUE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_archive_issue, parent, false);
            return new IssueViewHolder(view);
        } else if (viewType == VIEW_TYPE_ARTICLE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_archive_article, parent, false);
            return new ArticleViewHolder(view);
        } else if (viewType == VIEW_TYPE_REPLICA) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_archive_replica, parent, false);
            return new ReplicaViewHolder(view);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_archive_loading, parent, false);
            setFullSpan(view);
            return new LoadingViewHolder(view);
        } else if (viewType == VIEW_TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_archive_header, parent, false);
            setFullSpan(view);
            return new HeaderViewHolder(view);
        } else if (viewType == VIEW_TYPE_RETRY) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_archive_retry, parent, false);
            setFullSpan(view);
            return new RetryViewHolder(view);
        } else {
            // Any other code, including VIEW_TYPE_UNKNOWN, gets a placeholder layout whose holder
            // binds nothing.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_archive_unknown, parent, false);
            return new UnknownViewHolder(view);
        }
    }

    /**
     * The diff is calculated while this.items still holds the old rows, and the callback takes its
     * own copies of both lists. The new contents are then copied in, so later changes to newItems
     * do not reach the adapter.
     */
    public void setItems(List<ArchiveAdapterItem> newItems) {
        DiffUtil.calculateDiff(new SearchArchiveDiffUtil(newItems, this.items)).dispatchUpdatesTo(this);
        this.items.clear();
        this.items.addAll(newItems);
    }

    public static class UnknownViewHolder extends RecyclerView.ViewHolder {
        public UnknownViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
