/*
 * Fetches a page of issues through the JSON-RPC content API, limited to the query's enabled titles
 * and date range. Each returned issue is then paired with its Title from TitleCache to form a
 * search item. The result pairs the server's total count with those items.
 */
package se.synenia.media.reader.screens.archive.datasource.issue.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import se.synenia.media.reader.api.jsonrpc.archive.IssueCollectionResult;
import se.synenia.media.reader.database.TitleCache;
import se.synenia.media.reader.issuemanager.query.IssueQuery;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.net.SyneniaContentApi;
import se.synenia.media.reader.screens.archive.datasource.items.SearchSourceIssueItem;
import se.synenia.media.reader.screens.archive.datasource.items.SearchSourceItem;

import androidx.core.util.Pair;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException;

public class IssueDataApiJsonRpc implements IssueDataApi {

    @Override
    public Pair<Integer, List<SearchSourceItem>> loadResults(IssueQuery query, int start, int pageSize) throws IOException, JSONException, JSONRPC2Error, JSONRPC2SessionException {

        // With no enabled titles, no request is made and the result is a total of 0 with no items.
        // The data source treats that empty list as a short, and therefore final, page.
        if (query.getEnabledTitles().isEmpty()) {
            return new Pair<>(0, new ArrayList<>());
        }

        // Here the page size comes before the start offset in the argument list. Both dates go
        // through formatApiDate before the request is sent.
        IssueCollectionResult result = (IssueCollectionResult) SyneniaContentApi.requestCollectionOfIssues(query.getEnabledTitles(), pageSize, start,
                SyneniaContentApi.formatApiDate(query.getFromDate()), SyneniaContentApi.formatApiDate(query.getToDate())).getData();

        List<IssueInfo> issues = new ArrayList<>();
        // -1 equals SearchResult.TOTAL_ENTRIES_UNKNOWN, so a null result gives an unknown total
        // and no items.
        int totalCount = -1;

        if (result != null) {
            issues = result.getIssues();
            totalCount = result.getTotalCount();
        }

        List<SearchSourceItem> items = new ArrayList<>();
        for (IssueInfo issue : issues) {
            // Each issue's title is looked up in TitleCache by the issue's title id, and the item
            // is built with whatever that lookup returns.
            Title title = TitleCache.getTitle(issue.getTitleId());
            items.add(new SearchSourceIssueItem(title, issue));
        }

        return new Pair<>(totalCount, items);
    }
}
