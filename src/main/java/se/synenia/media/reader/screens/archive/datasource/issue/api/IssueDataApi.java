/*
 * Fetches one page of issues that match a query. It returns a pair of the total match count and
 * that page's items. Network, JSON and JSON-RPC errors are thrown, and IssueDataSource turns them
 * into a failed page.
 */
package se.synenia.media.reader.screens.archive.datasource.issue.api;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

import se.synenia.media.reader.issuemanager.query.IssueQuery;
import se.synenia.media.reader.screens.archive.datasource.items.SearchSourceItem;

import androidx.core.util.Pair;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException;

public interface IssueDataApi {
    Pair<Integer, List<SearchSourceItem>> loadResults(IssueQuery query, int start, int pageSize) throws IOException, JSONException, JSONRPC2Error, JSONRPC2SessionException;
}
