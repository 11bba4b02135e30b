/*
 * Loads a result list page by page and publishes the accumulated state as an observable stream.
 * Each loadNext call picks a page number, records a loading placeholder for it, then runs the
 * subclass's loadPage on an RxJava IO thread. The callback replaces that placeholder with either a
 * filled page or a failed marker. Every change builds a new SearchResult from the current one and
 * pushes it through a BehaviorSubject, so the subject's latest value is the shared state and
 * subscribers to pageStream see each snapshot in turn.
 */
package se.synenia.media.reader.screens.archive.datasource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import unnamed.DefaultLogger;
import unnamed.Logger;

public abstract class PagingDataSource<T> {
    private final static String TAG = "PagingDataSource";
    private final static Logger logger = new DefaultLogger();

    /**
     * Converts one item type into another. Page.map and SearchResult.mapItems apply it to each
     * item.
     */
    public interface ItemConverter<E, T> {
        T map(E item);
    }

    /**
     * loadPage implementations report through this: onResult carries the total match count and
     * this page's items, and onError turns the page into a failed entry that the next loadNext
     * retries.
     */
    public interface LoadPageCallback<T> {
        void onResult(int totalEntries, List<T> items);

        void onError(Throwable e);
    }

    /**
     * One page slot in a result. Loading and failed slots have empty item lists. A loaded slot
     * holds its items, and isLastPage marks where the list ends.
     */
    public static class Page<T> {
        public final int pageNr;
        public final boolean isLastPage;
        public final boolean isLoading;
        public final boolean failedLoading;

        private final List<T> items;

        public Page(int pageNr, List<T> items, boolean isLoading, boolean isLastPage, boolean failedLoading) {
            this.pageNr = pageNr;
            // The list is kept as given. getItems hands out a copy so callers cannot change it.
            this.items = items;
            this.isLastPage = isLastPage;
            this.isLoading = isLoading;
            this.failedLoading = failedLoading;
        }

        public static <T> Page<T> createLoading(int pageNr) {
            return new Page<>(pageNr, new ArrayList<>(), true, false, false);
        }

        public static <T> Page<T> createFailedLoading(int pageNr) {
            return new Page<>(pageNr, new ArrayList<>(), false, false, true);
        }

        public List<T> getItems() {
            return new ArrayList<>(items);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Page<?> page = (Page<?>) o;
            return pageNr == page.pageNr && isLastPage == page.isLastPage &&
                    isLoading == page.isLoading &&
                    failedLoading == page.failedLoading &&
                    Objects.equals(items, page.items);
        }

        @Override
        public int hashCode() {
            return Objects.hash(pageNr, isLastPage, isLoading, failedLoading, items);
        }

        /**
         * Keeps the page number and all three flags, and converts only the items, in order.
         */
        public <E> Page<E> map(ItemConverter<T, E> converter) {
            ArrayList<E> itemList = new ArrayList<>();
            for (T item : this.items) {
                itemList.add(converter.map(item));
            }
            return new Page<>(this.pageNr, itemList, this.isLoading, this.isLastPage, this.failedLoading);
        }

        @Override
        public String toString() {
            return "Page{" +
                    "pageNr=" + pageNr +
                    ", isLastPage=" + isLastPage +
                    ", isLoading=" + isLoading +
                    ", failedLoading=" + failedLoading +
                    ", items=" + items +
                    '}';
        }
    }

    /**
     * A snapshot of every page slot so far, plus flags derived from them. addPage returns a new
     * instance and leaves this one as it is.
     */
    public static class SearchResult<T> {
        /**
         * Sentinel -1 stored in totalEntries when the count has not been reported;
         * isTotalEntriesExists checks for it.
         */
        public static int TOTAL_ENTRIES_UNKNOWN = -1;

        public final boolean isFinished;
        public final boolean isLoading;
        public final boolean isFailedLoadingLastPage;
        public final int totalEntries;

        private List<Page<T>> pages;

        public SearchResult() {
            this(TOTAL_ENTRIES_UNKNOWN, new ArrayList<>());
        }

        public SearchResult(List<Page<T>> pages) {
            this(TOTAL_ENTRIES_UNKNOWN, pages);
        }

        public SearchResult(int totalEntries, List<PagingDataSource.Page<T>> pages) {
            this.totalEntries = totalEntries;
            this.pages = new ArrayList<>(pages);
            boolean isLoading = false;
            boolean isFinished = false;
            boolean isFailedLoadingLastPage = false;

            // Each flag becomes true if any page has it. For example, pages [0 loaded, 1 failed]
            // give isFailedLoadingLastPage true, whatever position the failed page has, and any
            // page with isLastPage marks the whole result finished.
            for (Page<T> page : pages) {
                if (page.isLoading) {
                    isLoading = true;
                }
                if (page.isLastPage) {
                    isFinished = true;
                }
                if (page.failedLoading) {
                    isFailedLoadingLastPage = true;
                }
            }
            this.isLoading = isLoading;
            this.isFinished = isFinished;
            this.isFailedLoadingLastPage = isFailedLoadingLastPage;
        }

        /**
         * @return new state
         */
        public PagingDataSource.SearchResult<T> addPage(int totalEntries, Page<T> page) {
            // Works on a copy, so the snapshot subscribers may still hold stays unchanged.
            ArrayList<Page<T>> pages = new ArrayList<>(this.pages);
            Page<T> oldPage = null;
            for (Page<T> p : this.pages) {
                if (p.pageNr == page.pageNr) {
                    oldPage = p;
                    break;
                }
            }
            // A page with the same number is replaced rather than duplicated. This is how a
            // loading placeholder turns into its loaded or failed page.
            if (oldPage != null) {
                pages.remove(oldPage);
            }
            pages.add(page);

            // Sorting keeps pages in page-number order whatever order they arrive in, so getItems
            // joins items in list order.
            Collections.sort(pages, (p1, p2) -> p1.pageNr - p2.pageNr);

            // The given totalEntries replaces the old value, so passing TOTAL_ENTRIES_UNKNOWN
            // resets the total to -1.
            return new PagingDataSource.SearchResult<>(totalEntries, pages);
        }

        public SearchResult<T> copySearchResult(List<Page<T>> pages) {
            return new PagingDataSource.SearchResult<>(pages);
        }

        /**
         * Joins the items of all pages in page order. Loading and failed pages add nothing.
         */
        public List<T> getItems() {
            List<T> items = new ArrayList<>();
            for (PagingDataSource.Page<T> page : this.pages) {
                items.addAll(page.items);
            }
            return items;
        }

        public int getItemsSize() {
            int count = 0;
            for (PagingDataSource.Page<T> page : this.pages) {
                count += page.items.size();
            }
            return count;
        }

        /**
         * Counts page slots, including loading and failed placeholders, not items. getPageToLoad
         * uses this count as the next page number.
         */
        public int getSize() {
            return this.pages.size();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SearchResult<?> that = (SearchResult<?>) o;
            return isFinished == that.isFinished
                    && isLoading == that.isLoading
                    && isFailedLoadingLastPage == that.isFailedLoadingLastPage
                    && totalEntries == that.totalEntries
                    && Objects.equals(pages, that.pages);
        }

        @Override
        public int hashCode() {
            return Objects.hash(pages, isFinished, isLoading, isFailedLoadingLastPage, totalEntries);
        }

        public boolean isTotalEntriesExists() {
            return totalEntries != TOTAL_ENTRIES_UNKNOWN;
        }

        /**
         * Keeps totalEntries. The flags are recomputed from the mapped pages, which carry the same
         * flags, so they come out unchanged.
         */
        public <E> SearchResult<E> mapItems(ItemConverter<T, E> converter) {
            ArrayList<Page<E>> pageList = new ArrayList<>();
            for (Page<T> page : this.pages) {
                pageList.add(page.map(converter));
            }
            return new SearchResult<>(this.totalEntries, pageList);
        }

        @Override
        public String toString() {
            return "SearchResult{" +
                    "pages=" + pages +
                    ", isFinished=" + isFinished +
                    ", isLoading=" + isLoading +
                    ", isFailedLoadingLastPage=" + isFailedLoadingLastPage +
                    ", totalEntries=" + totalEntries +
                    '}';
        }
    }


    public final int pageSize;
    /**
     * Read-only view of pageSubject. A new subscriber first gets the latest SearchResult, which
     * starts empty with an unknown total, and then every later one.
     */
    public Observable<SearchResult<T>> pageStream;
    private BehaviorSubject<SearchResult<T>> pageSubject;

    public PagingDataSource(int pageSize) {
        this.pageSize = pageSize;
        this.pageSubject = BehaviorSubject.createDefault(new SearchResult<>());
        this.pageStream = this.pageSubject.hide();
    }

    public abstract void loadPage(int start, LoadPageCallback<T> callback);

    public void addPage(int totalEntries, Page<T> page) {
        SearchResult<T> searchResult = pageSubject.getValue();
        pageSubject.onNext(searchResult.addPage(totalEntries, page));
    }

    public void loadNext() {
        SearchResult<T> searchResult = pageSubject.getValue();
        // Keeps at most one request in flight: while any page slot is loading, further calls
        // return at once.
        if (searchResult.isLoading) {
            return;
        }

        int pageToLoad = getPageToLoad(searchResult);
        // Example: with pageSize 30 and pages 0 and 1 present, page 2 is requested from offset 60.
        int startOffset = pageSize * pageToLoad;
        Page<T> loadingPage = Page.createLoading(pageToLoad);
        // The placeholder is published before the background work starts, so a second loadNext
        // right after this one sees isLoading and returns.
        addPage(SearchResult.TOTAL_ENTRIES_UNKNOWN, loadingPage);

        // loadPage runs on an RxJava IO thread. The callbacks call addPage on whatever thread they
        // run on, so subscribers can receive new states off the main thread.
        Schedulers.io().scheduleDirect(() -> {
            loadPage(startOffset, new LoadPageCallback<T>() {
                @Override
                public void onError(Throwable e) {
                    logger.error(TAG, "failed to load page", e);
                    addPage(SearchResult.TOTAL_ENTRIES_UNKNOWN, Page.createFailedLoading(pageToLoad));
                }

                @Override
                public void onResult(int totalEntries, List<T> items) {
                    // A page counts as the last when its size differs from pageSize. With pageSize
                    // 30, 12 items end the list, while exactly 30 items lead to another request,
                    // which can return an empty last page.
                    Page<T> page = new Page<>(pageToLoad, items, false, items.size() != pageSize, false);
                    addPage(totalEntries, page);
                }
            });
        });
    }

    /**
     * Retries the earliest failed page first; otherwise the next page number equals the page
     * count, e.g. pages 0 to 2 present gives 3. If page 1 failed, it is reloaded from offset
     * pageSize and its new placeholder replaces the failed entry.
     */
    private int getPageToLoad(SearchResult<T> searchResult) {
        for (Page<T> page : searchResult.pages) {
            if (page.failedLoading) {
                return page.pageNr;
            }
        }

        return searchResult.getSize();
    }

}
