/*
 * Serves search results page by page for one fixed query. Each page request is delegated
 * synchronously to a SearchDataApi. The returned total count and items are forwarded to the
 * callback, and any failure is reported through the callback instead of being thrown.
 */
package se.synenia.media.reader.screens.archive.datasource.search;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.issuemanager.query.SearchQuery;
import se.synenia.media.reader.screens.archive.datasource.PagingDataSource;
import se.synenia.media.reader.screens.archive.datasource.items.SearchSourceItem;
import se.synenia.media.reader.screens.archive.datasource.search.api.SearchDataApi;

import unnamed.DefaultLogger;
import unnamed.Logger;
import androidx.core.util.Pair;

public class SearchDataSource extends PagingDataSource<SearchSourceItem> {

    private static final String TAG = "SearchDataSource";
    /**
     * Page size used by the two-argument constructor.
     */
    private static final int PAGE_SIZE = 30;
    private final Logger logger = new DefaultLogger();
    private final SearchQuery query;
    private final SearchDataApi api;

    public SearchDataSource(SearchDataApi api, SearchQuery query) {
        this(api, query, PAGE_SIZE);
    }

    public SearchDataSource(SearchDataApi api, SearchQuery query, int pageSize) {
        // The superclass keeps pageSize; loadPage reads it when requesting each page.
        super(pageSize);
        this.query = query;
        this.api = api;
    }

    @Override
    public void loadPage(int pageIndex, LoadPageCallback<SearchSourceItem> callback) {
        try {
            Pair<Integer, List<SearchSourceItem>> contentLoaded = api.loadResults(query, pageIndex, pageSize);
            // A null total becomes 0 and a null list becomes an empty list, so the callback never
            // receives nulls.
            int totalCount = contentLoaded.first != null ? contentLoaded.first : 0;
            List<SearchSourceItem> content = contentLoaded.second != null ? contentLoaded.second : new ArrayList<>();
            callback.onResult(totalCount, content);
        } catch (Throwable t) {
            callback.onError(t);
        }
    }
}
