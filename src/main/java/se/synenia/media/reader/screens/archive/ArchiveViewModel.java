/*
 * Drives the archive screen by merging the search text, title selection and date range into one
 * filter stream. Each filter change or refresh signal builds a new paging source: the search API
 * when the text is non-empty, otherwise the plain issue listing. Each page state is combined with
 * the issues being opened and their download status, then turned into adapter rows with optional
 * header, loading and retry rows. The screen calls the public methods for user actions and
 * receives one-shot requests (pickers, selector, login notice) through main-thread streams. The
 * constructor seeds the titles, registers on the event bus and keeps the result pipeline
 * subscribed until onCleared.
 */
package se.synenia.media.reader.screens.archive;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.joda.time.LocalDate;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.appconfigurationmanager.AppConfigurationManager;
import se.synenia.media.reader.archivefiltermanager.ArchiveFilterManager;
import se.synenia.media.reader.archivefiltermanager.ArchiveFilterManagerImpl;
import se.synenia.media.reader.archivefiltermanager.ArchiveFilterTitles;
import se.synenia.media.reader.archivefiltermanager.DisplayDate;
import se.synenia.media.reader.database.TitleCache;
import se.synenia.media.reader.database.TitleListUpdatedEvent;
import se.synenia.media.reader.issuemanager.IssueManager;
import se.synenia.media.reader.issuemanager.SyneniaIssueManager;
import se.synenia.media.reader.issuemanager.query.IssueQuery;
import se.synenia.media.reader.issuemanager.query.SearchQuery;
import se.synenia.media.reader.model.AppConfig;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.net.apiRequestHandle.ApiRequestHandler;
import se.synenia.media.reader.screens.archive.adapter.ArchiveAdapterItemConverter;
import se.synenia.media.reader.screens.archive.adapter.items.ArchiveAdapterItem;
import se.synenia.media.reader.screens.archive.adapter.items.HeaderArchiveItem;
import se.synenia.media.reader.screens.archive.adapter.items.IssueArchiveItem;
import se.synenia.media.reader.screens.archive.adapter.items.LoadingArchiveItem;
import se.synenia.media.reader.screens.archive.adapter.items.RetryArchiveItem;
import se.synenia.media.reader.screens.archive.adapter.items.SearchArticleItem;
import se.synenia.media.reader.screens.archive.adapter.items.SearchReplicaItem;
import se.synenia.media.reader.screens.archive.datasource.PagingDataSource;
import se.synenia.media.reader.screens.archive.datasource.issue.IssueDataSource;
import se.synenia.media.reader.screens.archive.datasource.issue.api.IssueDataApiJsonRpc;
import se.synenia.media.reader.screens.archive.datasource.items.SearchSourceIssueItem;
import se.synenia.media.reader.screens.archive.datasource.items.SearchSourceItem;
import se.synenia.media.reader.screens.archive.datasource.search.SearchDataSource;
import se.synenia.media.reader.screens.archive.datasource.search.api.SearchDataNetworkApi;
import se.synenia.media.reader.screens.archive.models.Filters;
import se.synenia.media.reader.screens.archive.titleselectordialog.TitleFilter;
import se.synenia.media.reader.screens.archive.titleselectordialog.TitleFilterList;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.media.reader.service.issuedownloadservice.OpeningIssue;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.usermanager.UserManager;
import se.synenia.media.reader.utils.ArrayUtils;
import se.synenia.media.reader.utils.AutoDisposeViewModel;
import se.synenia.media.reader.utils.TitleUtils;
import se.synenia.media.reader.utils.analytics.Analytics;

import autodispose2.AutoDispose;
import autodispose2.lifecycle.LifecycleScopes;
import com.jakewharton.rx3.ReplayingShare;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;
import unnamed.DefaultLogger;
import unnamed.Logger;

public class ArchiveViewModel extends AutoDisposeViewModel {

    private static final String TAG = "ArchiveViewModel";
    /**
     * 1000 * 60 * 20 = 1,200,000 ms; pageLoaded rebuilds the pager once this much time has passed
     * since the last one was built.
     */
    private static final long TIME_BETWEEN_REFRESH = 1000 * 60 * 20; // 20 minutes

    private final Logger logger = new DefaultLogger();
    /**
     * The pager most recently built by createSearchDataPager, which loadNextPage pages forward; it
     * stays null until the first filters reach that method.
     */
    private PagingDataSource<SearchSourceItem> issueDataSource;
    /**
     * Starts at construction and is reset each time createSearchDataPager builds a pager, so it
     * measures the pager's age, not page loads.
     */
    private long timestampLastRefresh = System.currentTimeMillis();

    private final ArchiveFilterManager archiveFilterManager = new ArchiveFilterManagerImpl();
    private final IssueManager issueManager = SyneniaIssueManager.getInstance();
    private final UserManager userManager = new UserManager();
    private final AppConfigurationManager appConfigurationManager = AppConfigurationManager.getInstance();
    /**
     * Set of issues currently being opened; each emission is passed to the item converter for
     * every row.
     */
    private final Observable<Set<OpeningIssue>> loadingIssuesFlow = IssueDownloadService.issueOpenInProgressFlow;

    public static class OpenTitleSelectorAction {
        public final boolean showOnlySearchableItems;
        public OpenTitleSelectorAction(boolean showOnlySearchableItems) {
            this.showOnlySearchableItems = showOnlySearchableItems;
        }
    }
    /**
     * PublishSubject keeps no value, so a selector request sent while nobody subscribes is dropped
     * rather than delivered later; hide() stops subscribers casting back to the subject.
     */
    private final PublishSubject<OpenTitleSelectorAction> openTitleSelectorSubject = PublishSubject.create();
    public Observable<OpenTitleSelectorAction> openTitleSelectorStream = openTitleSelectorSubject.hide().observeOn(AndroidSchedulers.mainThread());

    public static class OpenDatePickerEvent {
        public final DisplayDate from;
        public final DisplayDate to;
        public final DisplayDate selected;
        public OpenDatePickerEvent(DisplayDate from, DisplayDate to, DisplayDate selected) {
            this.from = from;
            this.to = to;
            this.selected = selected;
        }
    }

    private final PublishSubject<OpenDatePickerEvent> openFromDateSubject = PublishSubject.create();
    public Observable<OpenDatePickerEvent> openFromDateStream = openFromDateSubject.hide().observeOn(AndroidSchedulers.mainThread());

    public static class ShowLoginMessageEvent {}
    private final PublishSubject<ShowLoginMessageEvent> showLoginMessageEventSubject = PublishSubject.create();
    public Observable<ShowLoginMessageEvent> showLoginMessageEventStream = showLoginMessageEventSubject.hide().observeOn(AndroidSchedulers.mainThread());

    private final PublishSubject<OpenDatePickerEvent> openToDateSubject = PublishSubject.create();
    public Observable<OpenDatePickerEvent> openToDateStream = openToDateSubject.hide().observeOn(AndroidSchedulers.mainThread());

    /**
     * A fetch result without a config counts as no search; distinctUntilChanged passes only
     * changes, so repeated fetches with the same flag don't re-notify the screen.
     */
    public Observable<Boolean> showSearchStream = appConfigurationManager.requestAppConfiguration(false)
                                                                 .map((fetchResult -> fetchResult.appConfig != null
                                                                                    ? fetchResult.appConfig.appHasIssueSearch
                                                                                    : Boolean.FALSE))
                                                                 .distinctUntilChanged()
                                                                 .observeOn(AndroidSchedulers.mainThread());

    /**
     * An empty query is the default and means the issue listing is shown instead of search
     * results.
     */
    private final BehaviorSubject<String> searchQuerySubject = BehaviorSubject.createDefault("");
    private final BehaviorSubject<DisplayDate> filterFromDateSubject = BehaviorSubject.createDefault(DisplayDate.NoValue());
    private final BehaviorSubject<DisplayDate> filterToDateSubject = BehaviorSubject.createDefault(DisplayDate.NoValue());

    /**
     * No default, so filtersStream's combineLatest emits nothing until updateTitles pushes the
     * first list, which the constructor does.
     */
    private final BehaviorSubject<TitleFilterList> filterTitlesSubject = BehaviorSubject.create();

    private final ArchiveAdapterItemConverter itemConverter = new ArchiveAdapterItemConverter();

    /**
     * combineLatest emits once all four subjects have a value and again whenever any of them
     * changes; distinctUntilChanged drops a Filters equal to the previous one, so an unchanged
     * value does not rebuild the pager.
     */
    private final Observable<Filters> filtersStream = Observable.combineLatest(searchQuerySubject.hide(),
            filterTitlesSubject.hide(),
            filterFromDateSubject.hide(),
            filterToDateSubject.hide(),
            Filters::new).distinctUntilChanged();

    /**
     * Value equality over both fields, so two instances built from equal filters with the same
     * selector flag compare equal.
     */
    public static class DisplayFilters {
        public final Filters filters;
        public final boolean showTitleSelector;
        public DisplayFilters(Filters filters, boolean showTitleSelector) {
            this.filters = filters;
            this.showTitleSelector = showTitleSelector;
        }
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            DisplayFilters that = (DisplayFilters) o;
            return showTitleSelector == that.showTitleSelector &&
                    Objects.equals(filters, that.filters);
        }
        @Override
        public int hashCode() {
            return Objects.hash(filters, showTitleSelector);
        }
    }
    public Observable<DisplayFilters> filters = filtersStream.map(filters -> {
        // The title selector is shown only when titleCount() is above 1; with a single title it is
        // hidden.
        boolean showTitleSelector = filters.titles.titleCount() > 1;
        return new DisplayFilters(filters, showTitleSelector);
    }).observeOn(AndroidSchedulers.mainThread());

    /**
     * The default value lets searchDataSource emit its first pager as soon as filters exist; any
     * later onNext rebuilds the pager with the current filters.
     */
    private final BehaviorSubject<Object> refreshDataSourceStream = BehaviorSubject.createDefault(true);

    /**
     * subscribeOn(io) puts the subscription, and so the pager built from the values replayed at
     * subscribe, on an io thread; later emissions run on the thread that pushed them. share()
     * makes every subscriber reuse one pager instead of building its own.
     */
    private final Observable<PagingDataSource<SearchSourceItem>> searchDataSource = Observable.combineLatest(refreshDataSourceStream,
            filtersStream,
            ArchiveViewModel::keepFilters
    ).map(this::createSearchDataPager)
            .subscribeOn(Schedulers.io())
            .share();

    /**
     * Snapshot of the rows plus the pager's loading, finished and error flags; equality compares
     * all four.
     */
    public static class ArchiveItemData {
        public final boolean isLoading;
        public final boolean isFinished;
        public final boolean isError;
        private final List<ArchiveAdapterItem> items;

        public ArchiveItemData(List<ArchiveAdapterItem> items, boolean isLoading, boolean isFinished, boolean isError) {
            this.isLoading = isLoading;
            this.isFinished = isFinished;
            this.isError = isError;
            this.items = items;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ArchiveItemData that = (ArchiveItemData) o;
            return isLoading == that.isLoading &&
                    isFinished == that.isFinished &&
                    isError == that.isError &&
                    Objects.equals(items, that.items);
        }

        /**
         * Returns a copy, so callers can change the list without touching this snapshot.
         */
        public List<ArchiveAdapterItem> getItems() {
            return new ArrayList<>(items);
        }

        @Override
        public int hashCode() {
            return Objects.hash(isLoading, isError, isFinished, items);
        }
    }

    /**
     * switchMap drops the previous pager's streams when a new pager arrives, so pages from old
     * filters never reach the list. combineLatest re-emits on any change in opening issues,
     * download status or page state, and ReplayingShare replays the latest result to new
     * subscribers.
     */
    public Observable<ArchiveItemData> searchResultStream = searchDataSource
            .switchMap(pagingDataSource -> Observable
                    .combineLatest(loadingIssuesFlow,
                            issueManager.getIssueDownloadStatusFlow(),
                            pagingDataSource.pageStream,
                            (issuesOpening, statusPerIssue, dataResponse) -> {
                                // Each source item is converted with the current opening set and
                                // per-issue download status.
                                List<ArchiveAdapterItem> items = ArrayUtils.convert(dataResponse.getItems(),
                                        (item) -> itemConverter.sourceToAdapterItem(item, issuesOpening, statusPerIssue));
                                // The hit header goes first; with totalEntries 12 the plural
                                // resource is chosen for quantity 12 and 12 is also its format
                                // argument.
                                if (dataResponse.isTotalEntriesExists()) {
                                    Resources res = SyneniaReaderApplication.getContext().getResources();
                                    items.add(0, new HeaderArchiveItem(
                                            res.getQuantityString(R.plurals.x_hits_plural, dataResponse.totalEntries, dataResponse.totalEntries)));
                                }
                                // Loading and retry rows go after the items; both are appended
                                // when the pager is loading and its last page failed.
                                if (dataResponse.isLoading) {
                                    items.add(new LoadingArchiveItem());
                                }
                                if (dataResponse.isFailedLoadingLastPage) {
                                    items.add(new RetryArchiveItem());
                                }

                                return new ArchiveItemData(items,
                                        dataResponse.isLoading,
                                        dataResponse.isFinished,
                                        dataResponse.isFailedLoadingLastPage);
                            }))
            .compose(ReplayingShare.instance())
            .observeOn(AndroidSchedulers.mainThread());

    /**
     * updateTitles must run first so the title subject has a value; the subscription, scoped via
     * requestScope, keeps the pipeline and its pager alive while the screen has no subscriber.
     */
    public ArchiveViewModel() {
        updateTitles();

        EventBus.getDefault().register(this);

        searchResultStream
                .to(AutoDispose.autoDisposable(this))
                .subscribe();
    }

    /**
     * Combiner that discards the refresh value, so every refresh signal re-emits the current
     * filters unchanged.
     */
    public static Filters keepFilters(Object ignored, Filters filters) {
        return filters;
    }

    /**
     * Pushes a value that makes searchDataSource rebuild the pager with the current filters.
     */
    private void refreshDataSource() {
        refreshDataSourceStream.onNext(true);
    }

    /**
     * Routes a row click by type; header, loading and retry rows match no branch and are ignored.
     */
    public void itemClicked(ArchiveAdapterItem adapterItem) {
        if (adapterItem instanceof SearchArticleItem) {
            SearchArticleItem articleItem = (SearchArticleItem) adapterItem;
            openArticleClicked(articleItem.getIssueIdentifier(), articleItem.getArticleId());
        } else if (adapterItem instanceof SearchReplicaItem) {
            SearchReplicaItem replicaItem = (SearchReplicaItem) adapterItem;
            openReplicaClicked(replicaItem.getIssueIdentifier(), replicaItem.getPageNo(), replicaItem.getSpreadId());
        } else if (adapterItem instanceof IssueArchiveItem) {
            IssueArchiveItem issueItem = (IssueArchiveItem) adapterItem;
            openIssueClicked(issueItem.getIssueIdentifier());
        }
    }

    /**
     * The issue listing uses all enabled titles, whereas createSearchQuery uses only the enabled
     * searchable ones.
     */
    private IssueQuery createIssueQuery(Filters filters) {
        return new IssueQuery(filters.titles.getEnabledTitleIds(),
                filters.fromDate.date,
                filters.toDate.date);
    }

    private SearchQuery createSearchQuery(Filters filters) {
        return new SearchQuery(filters.titles.getEnabledSearchableTitleIds(),
                filters.query,
                filters.fromDate.date,
                filters.toDate.date);
    }

    /**
     * A non-null, non-empty query such as "x" selects the search source; null or "" selects the
     * issue listing. The first page is requested before the pager is returned and stored for
     * loadNextPage, and the age timestamp is reset.
     */
    private PagingDataSource<SearchSourceItem> createSearchDataPager(Filters filters) {
        timestampLastRefresh = System.currentTimeMillis();
        PagingDataSource<SearchSourceItem> source;

        if (filters.query != null && !filters.query.isEmpty()) {
            source = new SearchDataSource(new SearchDataNetworkApi(SyneniaIssueManager.getInstance()), createSearchQuery(filters));
        } else {
            source = new IssueDataSource(new IssueDataApiJsonRpc(), createIssueQuery(filters));
        }
        source.loadNext();
        issueDataSource = source;
        return source;
    }

    /**
     * EventBus calls this when the title list changes, because the constructor registered this
     * instance.
     */
    public void onEvent(TitleListUpdatedEvent ignored) {
        updateTitles();
    }

    public void notifyTitlesUpdated() {
        updateTitles();
    }

    /**
     * Math.abs also triggers a refresh if the clock moved back by more than 20 minutes; for
     * example, 21 minutes after the last build the pager is rebuilt.
     */
    public void pageLoaded() {
        updateTitles();

        if (Math.abs(System.currentTimeMillis() - timestampLastRefresh) > TIME_BETWEEN_REFRESH)
            refreshDataSource();
    }

    /**
     * Does nothing until the first pager exists.
     */
    public void loadNextPage() {
        logger.debug(TAG, "Loading next page");
        if (issueDataSource != null)
            issueDataSource.loadNext();
    }

    /**
     * Republishes the saved title selection over the current visible titles; filtersStream passes
     * it on only if the resulting Filters differs from the previous one.
     */
    private void updateTitles() {
        ArchiveFilterTitles state = archiveFilterManager.getArchiveFilterTitles();
        filterTitlesSubject.onNext(
                new TitleFilterList(
                        state.isAllTitlesSelected(),
                        createTitleItems(state.getArchiveFilterTitles())
                )
        );
    }

    /**
     * Keeps titles visible in the archive, skips any already added (by equals), then sorts them
     * with TitleUtils.
     */
    private List<Title> getTitles() {
        List<Title> allTitles = new ArrayList<>();
        Collection<Title> titles = TitleCache.getTitles().values();

        for (Title title : titles) {
            if (title.isVisibleInArchive() && !allTitles.contains(title)) {
                allTitles.add(title);
            }
        }

        TitleUtils.sortTitles(allTitles);
        return allTitles;
    }

    /**
     * The saved map is keyed by the title id as a string; a title missing from it is enabled. With
     * {"5": false}, title 5 is off and title 7 is on.
     */
    private List<TitleFilter> createTitleItems(Map<String, Boolean> archiveFilterTitles) {
        List<Title> allTitles = getTitles();
        List<TitleFilter> pickableTitleItemsList = new ArrayList<>();

        for (Title title : allTitles) {
            Boolean isEnabledTitle = archiveFilterTitles.get(title.getId() + "");
            if (isEnabledTitle != null) {
                pickableTitleItemsList.add(new TitleFilter(title, isEnabledTitle));
            } else {
                pickableTitleItemsList.add(new TitleFilter(title, true));
            }
        }

        return pickableTitleItemsList;
    }

    /**
     * With a non-empty query the selector is asked to list only searchable titles.
     */
    public void titlesClicked() {
        boolean showOnlySearchableTitles = !searchQuerySubject.getValue().isEmpty();
        openTitleSelectorSubject.onNext(new OpenTitleSelectorAction(showOnlySearchableTitles));
    }

    /**
     * The from picker has no lower limit, the current to date as upper limit, and the current from
     * date preselected.
     */
    public void fromDateClicked() {
        DisplayDate from = filterFromDateSubject.getValue();
        DisplayDate to = filterToDateSubject.getValue();
        OpenDatePickerEvent openDatePickerEvent = new OpenDatePickerEvent(DisplayDate.NoValue(), to, from);
        openFromDateSubject.onNext(openDatePickerEvent);
    }

    /**
     * Mirror of fromDateClicked: the current from date is the lower limit and the current to date
     * is preselected.
     */
    public void toDateClicked() {
        DisplayDate from = filterFromDateSubject.getValue();
        DisplayDate to = filterToDateSubject.getValue();
        OpenDatePickerEvent openDatePickerEvent = new OpenDatePickerEvent(from, DisplayDate.NoValue(), to);
        openToDateSubject.onNext(openDatePickerEvent);
    }

    /**
     * Resets both dates and the saved title selection, then republishes titles; the search text is
     * kept.
     */
    public void clearFilterClicked() {
        filterToDateSubject.onNext(DisplayDate.NoValue());
        filterFromDateSubject.onNext(DisplayDate.NoValue());
        archiveFilterManager.resetIssueFilters();
        updateTitles();
    }

    public void clearFromDate() {
        logger.debug(TAG, "Clear from date filter");
        filterFromDateSubject.onNext(DisplayDate.NoValue());
    }

    public void clearToDate() {
        logger.debug(TAG, "Clear to date filter");
        filterToDateSubject.onNext(DisplayDate.NoValue());
    }

    public void setFromDate(LocalDate date) {
        logger.debug(TAG, "Set from date in filter " + date);
        filterFromDateSubject.onNext(DisplayDate.wrap(date));
    }

    public void setToDate(LocalDate date) {
        logger.debug(TAG, "Set to date in filter " + date);
        filterToDateSubject.onNext(DisplayDate.wrap(date));
    }

    /**
     * When the query is non-empty, titles and cached config are present, hasSearchableTitles() is
     * false, the user is logged out and the app has login, only the login notice is sent and the
     * query is not applied. Otherwise the query is applied, and an empty one switches back to the
     * issue listing.
     */
    public void searchQuery(String query) {
        logger.debug(TAG, "Archive search text updated " + query);
        TitleFilterList titleFilterList = filterTitlesSubject.getValue();
        AppConfig appConfig = appConfigurationManager.fetchOffline();

        boolean userNeedsToLogin = !query.isEmpty()
                && titleFilterList != null
                && appConfig != null
                && !titleFilterList.hasSearchableTitles()
                && !userManager.isLoggedIn()
                && appConfig.appHasLogin;

        if (userNeedsToLogin) {
            showLoginMessageEventSubject.onNext(new ShowLoginMessageEvent());
        } else {
            searchQuerySubject.onNext(query);
        }
    }

    /**
     * Reports an issue open with "archive" as both of its string arguments.
     */
    private void sendOpenIssueAnalyticsEvent(IssueIdentifier identifier) {
        Analytics.sendIssueOpen(
                SyneniaReaderApplication.getContext(),
                identifier,
                "archive",
                "archive"
        );
    }

    /**
     * Analytics is sent first; the open is handed to ApiRequestHandler.postRequest rather than run
     * in the click call.
     */
    public void openArticleClicked(IssueIdentifier identifier, int articleId) {
        sendOpenIssueAnalyticsEvent(identifier);
        ApiRequestHandler.postRequest(() -> IssueDownloadService.forIssue(identifier)
                .setArticleId(articleId)
                .open());
    }

    public void openIssueClicked(IssueIdentifier identifier) {
        sendOpenIssueAnalyticsEvent(identifier);
        ApiRequestHandler.postRequest(() -> IssueDownloadService.forIssue(identifier)
                .open());
    }

    /**
     * setPage takes the spread id before the page number.
     */
    public void openReplicaClicked(IssueIdentifier identifier, int pageNr, int spreadId) {
        sendOpenIssueAnalyticsEvent(identifier);
        ApiRequestHandler.postRequest(() -> IssueDownloadService.forIssue(identifier)
                .setPage(spreadId, pageNr)
                .open());
    }

    /**
     * Only issue rows can be downloaded; other row types are ignored.
     */
    public void downloadItemClicked(ArchiveAdapterItem item) {
        if (item instanceof IssueArchiveItem) {
            IssueArchiveItem issueItem = (IssueArchiveItem) item;
            issueManager.downloadIssue(issueItem.getIssueIdentifier());
        }
    }

    /**
     * Accepts both a source issue item and an issue row, deleting the downloaded copy for either
     * identifier.
     */
    public void deleteItemClicked(ArchiveAdapterItem item) {
        if (item instanceof SearchSourceIssueItem) {
            SearchSourceIssueItem issueArchiveItem = (SearchSourceIssueItem) item;
            issueManager.deleteDownloadedIssue(issueArchiveItem.getIssueIdentifier());
        } else if (item instanceof IssueArchiveItem) {
            IssueArchiveItem issueItem = (IssueArchiveItem) item;
            issueManager.deleteDownloadedIssue(issueItem.getIssueIdentifier());
        }
    }

    /**
     * Scope used by AutoDispose in the constructor, resolved from this view model's lifecycle.
     */
    @Override
    public CompletableSource requestScope() {
        return LifecycleScopes.resolveScopeFromLifecycle(this);
    }

    /**
     * Unregisters only if still registered, so clearing after the bus already dropped this
     * instance does not call unregister.
     */
    @Override
    public void onCleared() {
        super.onCleared();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }
}
