/*
 * View model for the replica overview: it keeps per-issue overview items (first pages and spreads)
 * in an IssueDataManager, flattens them into one list and filters that list by the set of expanded
 * issues. It exposes RxJava streams for the items, the bookmark navigator state, bookmark jump
 * positions, error messages and page-open effects. setPrimaryIssue must run first: it records the
 * selected issue and spread position, seeds data for that issue and its insert issues, expands the
 * issue and loads a differing context issue. Expanding fetches an issue through IssueManager when
 * needed, and a failed fetch collapses it again with an error message. Page clicks either open at
 * once or after a download, with one shared flag letting only one open proceed at a time.
 */
package se.synenia.media.reader.screens.replicaoverview;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.ReadingModeActivity;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.issuemanager.IssueManager;
import se.synenia.media.reader.issuemanager.SyneniaIssueManager;
import se.synenia.media.reader.model.InsertIssue;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.net.ApiResponse;
import se.synenia.media.reader.screens.replicaoverview.adapter.items.Bookmark;
import se.synenia.media.reader.screens.replicaoverview.adapter.items.FirstPageItem;
import se.synenia.media.reader.screens.replicaoverview.adapter.items.IssueData;
import se.synenia.media.reader.screens.replicaoverview.adapter.items.IssueDataManager;
import se.synenia.media.reader.screens.replicaoverview.adapter.items.ItemFactory;
import se.synenia.media.reader.screens.replicaoverview.adapter.items.OverviewItem;
import se.synenia.media.reader.screens.replicaoverview.adapter.items.SpreadItem;
import se.synenia.media.reader.screens.replicaoverview.effect.ErrorMessageEffect;
import se.synenia.media.reader.screens.replicaoverview.effect.OpenPageEffect;
import se.synenia.media.reader.screens.replicaoverview.state.BookmarkNavigatorState;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.media.reader.utils.ArrayUtils;
import se.synenia.media.reader.utils.AutoDisposeViewModel;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.CompletableSource;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import autodispose2.AutoDispose;
import io.reactivex.rxjava3.core.Observable;
import autodispose2.lifecycle.LifecycleScopes;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException;

public class ReplicaOverviewViewModel extends AutoDisposeViewModel {
    /**
     * Issue opened in reading mode, null until setPrimaryIssue; page clicks on it open without a
     * download, and it is passed to ItemFactory whenever items are built.
     */
    private IssueIdentifier selectedIssueIdentifier;
    private int selectedSpreadPos;
    private final IssueManager issueManager = SyneniaIssueManager.getInstance();
    /**
     * Has no initial value, so the combineLatest in bookmarkStream emits nothing until
     * updateBookmarkHovered or a navigation pushes a first bookmark.
     */
    private final BehaviorSubject<Bookmark> hoveredBookmarkSubject = BehaviorSubject.create();
    public final Observable<BookmarkNavigatorState> bookmarkStream;
    /**
     * Emits positions in the filtered item list, not bookmark indices.
     */
    private final PublishSubject<Integer> goToBookmarkEventSubject = PublishSubject.create();
    public final Observable<Integer> goToBookmarkEventStream =
            goToBookmarkEventSubject.hide().observeOn(AndroidSchedulers.mainThread());

    private IssueDataManager issueDataManager = new IssueDataManager();
    /**
     * Recomputed in setPrimaryIssue and passed to ItemFactory for every issue built afterwards,
     * including context and fetched issues.
     */
    private boolean showTitle = true;
    /**
     * Set at the start of openIssue and cleared in each branch or download callback; while set,
     * further page clicks are ignored.
     */
    private boolean isOpeningIssue = false;
    /**
     * Expanded issue identifiers; it starts empty rather than without a value so
     * filteredItemStream can emit as soon as the first item list arrives.
     */
    private BehaviorSubject<List<IssueIdentifier>> selectedIssueSubject = BehaviorSubject.createDefault(new ArrayList<>());

    private PublishSubject<ErrorMessageEffect> errorMessageSubject = PublishSubject.create();
    public final Observable<ErrorMessageEffect> errorMessageStream = errorMessageSubject.hide()
            .observeOn(AndroidSchedulers.mainThread());

    private PublishSubject<OpenPageEffect> openReplicaPageSubject = PublishSubject.create();
    /**
     * Unlike the error and item streams there is no observeOn here, so effects reach subscribers
     * on the thread that called onNext, including the download callback's thread.
     */
    public final Observable<OpenPageEffect> openReplicaPageStream = openReplicaPageSubject.hide();

    private Observable<List<OverviewItem>> itemsOverviewStream = issueDataManager.itemStream
            .map(this::generateDisplayItems);
    /**
     * Recomputes on every item or selection change; distinctUntilChanged drops results equal to
     * the previous list, so equal rebuilds do not re-render.
     */
    private final Observable<List<OverviewItem>> filteredItemStream = Observable
            .combineLatest(itemsOverviewStream.hide(), selectedIssueSubject.hide(),
                           (overviewItems, selectedIssues) ->
                                   createOverviewItems(selectedIssues, overviewItems)
            ).distinctUntilChanged();
    public final Observable<List<OverviewItem>> itemsStream = filteredItemStream.observeOn(AndroidSchedulers.mainThread());

    public ReplicaOverviewViewModel() {
        // Items take part only as a trigger, so the state is re-emitted after list changes.
        // Example with bookmarks [A, B, C]: hovered A gives index 0, previous off and next on;
        // hovered B enables both; a bookmark not in the list gives index -1, previous off and next
        // on whenever the list is non-empty.
        this.bookmarkStream = Observable.combineLatest(hoveredBookmarkSubject.hide(),
                issueDataManager.bookmarkStream,
                itemsStream,
                (hoveredBookmark, bookmarks, items) -> {
                    int hoveredIndex = bookmarks.indexOf(hoveredBookmark);
                    boolean previousEnabled = hoveredIndex - 1 >= 0;
                    boolean nextEnabled = hoveredIndex + 1 < bookmarks.size();

                    return new BookmarkNavigatorState(hoveredBookmark.name, nextEnabled, previousEnabled);
                })
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Going through a set keeps the identifiers unique; a new list is emitted so the subject
     * pushes a fresh value and the filter reruns. List order is whatever the HashSet yields.
     */
    private void addSelectedIssue(IssueIdentifier issueIdentifier) {
        Set<IssueIdentifier> identifierSet = new HashSet<>(selectedIssueSubject.getValue());
        identifierSet.add(issueIdentifier);
        selectedIssueSubject.onNext(new ArrayList<>(identifierSet));
    }

    /**
     * Each insert issue starts with only its first-page item and a false third argument, whereas
     * issue data built from a loaded Issue use true.
     */
    private List<IssueData> createAttachmentData(List<InsertIssue> insertIssues) {
        return ArrayUtils.convert(insertIssues, insertIssue -> {
            List<OverviewItem> overviewItems = new ArrayList<>();
            overviewItems.add(ItemFactory.createFirstPage(insertIssue));

            return new IssueData(insertIssue.getIssueIdentifier(), overviewItems, false);
        });
    }

    /**
     * First-page items are always kept and replaced by the copy that setIsExpanded returns; spread
     * items survive only for selected issues; other item types are dropped. Example with X
     * selected and Y not: X's first page expanded, X's spreads, then Y's first page collapsed.
     */
    private List<OverviewItem> createOverviewItems(List<IssueIdentifier> selectedIssues,
                                                   List<OverviewItem> items) {
        List<OverviewItem> overviewItems = new ArrayList<>();
        for (OverviewItem item : items) {
            if (item instanceof FirstPageItem) {
                FirstPageItem firstPageItem = (FirstPageItem) item;
                item = firstPageItem.setIsExpanded(selectedIssues.contains(firstPageItem.getIssueIdentifier()));
                overviewItems.add(item);
            } else if (item instanceof SpreadItem) {
                SpreadItem spreadItem = (SpreadItem) item;
                if (selectedIssues.contains(spreadItem.getIssueIdentifier())) {
                    overviewItems.add(item);
                }
            }
        }

        return overviewItems;
    }

    /**
     * Concatenates the items of each issue in the order the manager emits them.
     */
    private List<OverviewItem> generateDisplayItems(List<IssueData> issueDatas) {
        List<OverviewItem> overviewItems = new ArrayList<>();

        for (IssueData issueData : issueDatas) {
            overviewItems.addAll(issueData.getOverviewItems());
        }

        return overviewItems;
    }

    /**
     * Works on one snapshot of the filtered list and then completes; the bookmark list comes from
     * the manager, not from that snapshot.
     */
    private void navigateToBookmark(int offset) {
        filteredItemStream.take(1L)
                .to(AutoDispose.autoDisposable(this))
                .subscribe(items -> {
                    List<Bookmark> bookmarks = issueDataManager.getBookmarks();
                    Bookmark hoveredBookmark = hoveredBookmarkSubject.getValue();
                    int hoveredBookmarkIndex = bookmarks.indexOf(hoveredBookmark);

                    // Clamp the target index to the bookmark list bounds
                    int newIndex = Math.min(hoveredBookmarkIndex + offset, bookmarks.size() - 1);
                    // Example with three bookmarks: hovered index 2 with offset +1 gives min(3, 2)
                    // = 2, so it stays on the last; index 0 with offset -1 gives -1 and max turns
                    // it into 0; an unknown hovered bookmark (-1) with +1 lands on the first.
                    Bookmark bookmark = bookmarks.get(Math.max(0, newIndex));
                    hoveredBookmarkSubject.onNext(bookmark);

                    // The first visible item carrying the bookmark is the jump target. If none is
                    // visible, for example because its issue is collapsed, the hovered bookmark
                    // still changes but no jump is emitted.
                    for (int i = 0; i < items.size(); i++) {
                        OverviewItem overviewItem = items.get(i);
                        if (overviewItem.getBookmark().equals(bookmark)) {
                            goToBookmarkEventSubject.onNext(i);
                            return;
                        }
                    }
                });
    }

    /**
     * Three cases: the selected issue opens directly, an issue with a running download record is
     * dropped, and any other issue is downloaded before it opens.
     */
    private void openIssue(final IssueIdentifier issueIdentifier, final int spreadId, final int pageId) {
        if (isOpeningIssue) {
            return;
        }
        isOpeningIssue = true;
        issueDataManager.setLoadingIndicator(issueIdentifier, spreadId, true);

        // The reader already holds this issue, so the effect is emitted and the flag and indicator
        // cleared within the same call.
        if (issueIdentifier.equals(selectedIssueIdentifier)) {
            openReplicaPageSubject.onNext(new OpenPageEffect(issueIdentifier, spreadId, pageId));
            issueDataManager.setLoadingIndicator(issueIdentifier, spreadId, false);
            isOpeningIssue = false;
        } else if (IssueDownloadService.getRecord(issueIdentifier) != null) {
            // A fetch job for the issue already runs, so fetch() would drop the call and no
            // callback would clear the flag.
            issueDataManager.setLoadingIndicator(issueIdentifier, spreadId, false);
            isOpeningIssue = false;
        } else {
            // onDownloaded does not clear the loading indicator; only hideProgressBar does, while
            // onDownloaded and onFail clear the flag themselves.
            IssueDownloadService.forIssue(issueIdentifier).with(new IssueDownloadService.DownloadCallback() {
                @Override
                public void onDownloadStarted() {
                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength) {
                }

                @Override
                public void onDownloaded(IssueIdentifier[] downloadedIssues) {
                    // The issue is marked read in the info cache before the page-open effect goes
                    // out.
                    IssueInfoCache.getWriter(issueIdentifier)
                            .setRead(true)
                            .commit();

                    openReplicaPageSubject.onNext(new OpenPageEffect(issueIdentifier, spreadId, pageId));
                    isOpeningIssue = false;
                }

                @Override
                public void onFail() {
                    String errorMessage = SyneniaReaderApplication.getContext()
                            .getString(R.string.snackbar_open_issue_failed);
                    errorMessageSubject.onNext(new ErrorMessageEffect(errorMessage));

                    isOpeningIssue = false;
                }

                @Override
                public void hideProgressBar() {
                    issueDataManager.setLoadingIndicator(issueIdentifier, spreadId, false);
                    isOpeningIssue = false;
                }
            }).fetch();
        }
    }

    /**
     * Mirrors addSelectedIssue; removing an identifier that is not selected still emits a new,
     * equal list.
     */
    private void removeSelectedIssue(IssueIdentifier issueIdentifier) {
        Set<IssueIdentifier> identifierSet = new HashSet<>(selectedIssueSubject.getValue());
        identifierSet.remove(issueIdentifier);
        selectedIssueSubject.onNext(new ArrayList<>(identifierSet));
    }

    /**
     * Updates the items of the context issue and its insert issues, if data was received.
     *
     * @param response The data we want to use.
     */
    private void updateIssueContextData(ApiResponse<Issue> response) {
        // The context issue's items come first in the order, followed by its insert issues.
        // Nothing is selected here, so these issues stay collapsed until expanded. A response
        // without data is ignored without any message.
        if (response.data != null) {
            List<OverviewItem> overviewItems = ItemFactory.createDisplayObjectsForIssue(response.data, selectedIssueIdentifier, selectedSpreadPos, showTitle);
            List<IssueData> issueDatas = new ArrayList<>();
            issueDatas.add(new IssueData(response.data.getIdentifier(), overviewItems, true));

            List<InsertIssue> insertIssues = response.data.getInsertIssues();
            issueDatas.addAll(createAttachmentData(insertIssues));
            issueDataManager.updateIssueData(issueDatas);

            List<IssueIdentifier> order = new ArrayList<>();
            order.add(response.data.getIdentifier());
            order.addAll(ArrayUtils.convert(insertIssues, InsertIssue::getIssueIdentifier));

            issueDataManager.updateOrder(order);
        }
    }

    /**
     * Replaces only this issue's entry in the manager; the order list is left unchanged.
     */
    private void updateIssueData(IssueIdentifier identifier, ApiResponse<Issue> response) {

        if (response.data != null) {
            List<OverviewItem> overviewItems = ItemFactory.createDisplayObjectsForIssue(response.data, selectedIssueIdentifier, selectedSpreadPos, showTitle);
            IssueData issueData = new IssueData(response.data.getIdentifier(), overviewItems, true);

            issueDataManager.updateIssueData(issueData);

        } else {
            // Network errors are mapped to user text. A JSONRPC2Error carries its own localized
            // message. A timeout wrapped in JSONRPC2SessionException, or any unknown-host cause, gets
            // the retry hint. Everything else gets the generic message.
            String errorMessage;
            if (response.error instanceof JSONRPC2Error) {
                JSONRPC2Error apiException = (JSONRPC2Error) response.error;
                errorMessage = apiException.getLocalizedMessage();
                errorMessageSubject.onNext(new ErrorMessageEffect(errorMessage));
            } else if ((response.error instanceof JSONRPC2SessionException
                    && response.error.getCause() instanceof SocketTimeoutException)
                    || response.error.getCause() instanceof UnknownHostException) {
                errorMessage = SyneniaReaderApplication.getContext()
                        .getString(R.string.connection_error_instructions_retry);
                errorMessageSubject.onNext(new ErrorMessageEffect(errorMessage));
            } else {
                errorMessage = SyneniaReaderApplication.getContext().getString(R.string.an_error_occurred);
                errorMessageSubject.onNext(new ErrorMessageEffect(errorMessage));
            }
            // A failed fetch collapses the issue again, so it is not left expanded without
            // spreads.
            removeSelectedIssue(identifier);
        }
    }

    public void collapseIssue(IssueIdentifier issueId) {
        removeSelectedIssue(issueId);
    }

    /**
     * The issue is selected at once, before any fetch returns, so its first page shows expanded
     * right away; updateIssueData removes it again if the fetch fails.
     */
    public void expandIssueAndFetchIfNeeded(IssueIdentifier identifier) {
        if (!issueDataManager.isIssueLoaded(identifier)) {
            fetchIssue(identifier);
        }

        addSelectedIssue(identifier);
    }

    public void fetchIssue(IssueIdentifier identifier) {
        // The subscription is tied to this view model's scope, so a response arriving after that
        // scope ends is not delivered.
        issueManager.loadIssue(identifier)
                .to(AutoDispose.autoDisposable(this))
                .subscribe(response -> updateIssueData(identifier, response));
    }

    public void nextBookmarkClicked() {
        navigateToBookmark(1);
    }

    public void pageClicked(IssueIdentifier issueIdentifier, int spreadId, int pageId) {
        openIssue(issueIdentifier, spreadId, pageId);
    }

    public void previousBookmarkClicked() {
        navigateToBookmark(-1);
    }

    @Override
    public CompletableSource requestScope() {
        // Subscriptions made with AutoDispose.autoDisposable(this) end at the lifecycle point this
        // resolves to.
        return LifecycleScopes.resolveScopeFromLifecycle(this);
    }

    /**
     * Resets all issue data, so calling it again replaces the previous issue's items instead of
     * adding to them.
     */
    public void setPrimaryIssue(ReadingModeActivity.IssueContainer issueContainer, int selectedSpreadPos) {
        this.selectedSpreadPos = selectedSpreadPos;
        this.selectedIssueIdentifier = issueContainer.getIssue().getIdentifier();
        issueDataManager.clear();

        // Example: a context identifier that is null or equal to the issue's own identifier gives
        // false; only a different identifier counts.
        boolean hasContextIssue = issueContainer.getContextIssueIdentifier() != null &&
                !issueContainer.getIssue().getIdentifier()
                        .equals(issueContainer.getContextIssueIdentifier());
        // Titles are shown whenever more than one issue can appear, either through a context issue
        // or through insert issues.
        showTitle = hasContextIssue || !issueContainer.getIssue().getInsertIssues().isEmpty();

        List<IssueData> issueDatas = new ArrayList<>();
        issueDatas.add(new IssueData(issueContainer.getIssue().getIdentifier(),
                ItemFactory.createDisplayObjectsForIssue(issueContainer.getIssue(),
                        selectedIssueIdentifier,
                        this.selectedSpreadPos, showTitle), true));
        issueDatas.addAll(createAttachmentData(issueContainer.getIssue().getInsertIssues()));

        // The order is the primary issue followed by its insert issues, as built just above.
        List<IssueIdentifier> order = ArrayUtils.convert(issueDatas, IssueData::getIssueIdentifier);

        issueDataManager.setData(issueDatas);
        // Runs after setData so isIssueLoaded sees the seeded data; the primary issue is added to
        // the selection whether or not a fetch starts.
        expandIssueAndFetchIfNeeded(issueContainer.getIssue().getIdentifier());
        issueDataManager.updateOrder(order);

        // The context response calls updateIssueContextData, which sets a new order starting with
        // the context issue, replacing the one set just above.
        if (hasContextIssue) {
            issueManager.loadIssue(issueContainer.getContextIssueIdentifier())
                    .to(AutoDispose.autoDisposable(this))
                    .subscribe(response -> updateIssueContextData(response));
        }
    }

    /**
     * Callers report the bookmark in view here; it becomes the start point for the previous and
     * next buttons.
     */
    public void updateBookmarkHovered(Bookmark bookmark) {
        hoveredBookmarkSubject.onNext(bookmark);
    }

}
