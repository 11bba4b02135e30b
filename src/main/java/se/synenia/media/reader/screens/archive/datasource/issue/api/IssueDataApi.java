package se.synenia.media.reader.screens.archive.datasource.issue.api;

import java.net.MalformedURLException;
import java.util.List;

import org.json.JSONException;

import se.synenia.media.reader.issuemanager.query.IssueQuery;
import se.synenia.media.reader.screens.archive.datasource.items.SearchSourceItem;

import unnamed.b9;
import unnamed.lf0;
import unnamed.uf0;

/**
 * Returns the total match count paired with one page of items, starting at offset start.
 */
public interface IssueDataApi {
    b9<Integer, List<SearchSourceItem>> loadResults(IssueQuery query, int start, int pageSize) throws MalformedURLException, JSONException, lf0, uf0;
}
