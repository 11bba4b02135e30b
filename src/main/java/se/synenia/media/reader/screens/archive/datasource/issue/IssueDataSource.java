/*
 * Supplies archive issues to the paging logic. For each page it asks an IssueDataApi for one slice
 * of a fixed IssueQuery, with 30 items per page by default.
 */
package se.synenia.media.reader.screens.archive.datasource.issue;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.issuemanager.query.IssueQuery;
import se.synenia.media.reader.screens.archive.datasource.PagingDataSource;
import se.synenia.media.reader.screens.archive.datasource.issue.api.IssueDataApi;
import se.synenia.media.reader.screens.archive.datasource.items.SearchSourceItem;

import androidx.core.util.Pair;

public class IssueDataSource extends PagingDataSource<SearchSourceItem> {

    private final static int PAGE_SIZE = 30;
    private final IssueQuery query;
    private final IssueDataApi api;

    public IssueDataSource(IssueDataApi api, IssueQuery query) {
        this(api, query, PAGE_SIZE);
    }

    public IssueDataSource(IssueDataApi api, IssueQuery query, int pageSize) {
        super(pageSize);
        this.query = query;
        this.api = api;
    }

    @Override
    public void loadPage(int start, LoadPageCallback<SearchSourceItem> callback) {
        try {
            Pair<Integer, List<SearchSourceItem>> pair = this.api.loadResults(this.query, start, this.pageSize);
            List<SearchSourceItem> items = pair.second != null ? pair.second : new ArrayList<>();
            callback.onResult(pair.first != null ? pair.first : 0, items);
        } catch (Throwable e) {
            callback.onError(e);
        }
    }
}
