/*
 * Contract for fetching one page of search results, returning the total hit count paired with that
 * page's items.
 */
package se.synenia.media.reader.screens.archive.datasource.search.api;

import java.util.List;

import se.synenia.media.reader.issuemanager.query.SearchQuery;
import se.synenia.media.reader.screens.archive.datasource.items.SearchSourceItem;

import androidx.core.util.Pair;

public interface SearchDataApi {
    Pair<Integer, List<SearchSourceItem>> loadResults(SearchQuery query, int pageIndex, int pageSize);
}
