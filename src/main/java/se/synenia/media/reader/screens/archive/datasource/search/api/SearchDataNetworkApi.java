/*
 * Fetches archive search pages through the issue manager and turns each returned entry into an
 * article or replica item based on its type string. A query with no enabled titles short-circuits
 * to an empty page without any request. An error in the response is rethrown unchecked, so the
 * calling data source can catch it and report it.
 */
package se.synenia.media.reader.screens.archive.datasource.search.api;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.issuemanager.SyneniaIssueManager;
import se.synenia.media.reader.issuemanager.query.SearchQuery;
import se.synenia.media.reader.model.archive.ArchiveSearchEntry;
import se.synenia.media.reader.model.archive.ArchiveSearchResult;
import se.synenia.media.reader.net.ApiResponse;
import se.synenia.media.reader.screens.archive.datasource.items.SearchSourceArticleItem;
import se.synenia.media.reader.screens.archive.datasource.items.SearchSourceItem;
import se.synenia.media.reader.screens.archive.datasource.items.SearchSourceReplicaItem;

import androidx.core.util.Pair;

public class SearchDataNetworkApi implements SearchDataApi {

    private final SyneniaIssueManager issueManager;

    public SearchDataNetworkApi(SyneniaIssueManager issueManager) {
        this.issueManager = issueManager;
    }

    /**
     * Copies the entry's fields into an article item; the replica variant below differs only in
     * passing getReplica instead of getArticle.
     */
    private SearchSourceArticleItem createArticleItem(ArchiveSearchEntry item) {
        return new SearchSourceArticleItem(
                item.getIssue(),
                item.getArticle(),
                item.getTitle(),
                item.getMedia(),
                item.getExcerpt(),
                item.getHeadline(),
                item.getSection()
        );
    }

    private SearchSourceReplicaItem createReplicaItem(ArchiveSearchEntry item) {
        return new SearchSourceReplicaItem(
                item.getIssue(),
                item.getReplica(),
                item.getTitle(),
                item.getMedia(),
                item.getExcerpt(),
                item.getHeadline(),
                item.getSection()
        );
    }

    @Override
    public Pair<Integer, List<SearchSourceItem>> loadResults(SearchQuery query, int pageIndex, int pageSize) {
        // No enabled titles means nothing to search: returns total 0 and an empty list without
        // calling the issue manager.
        if (query.getEnabledTitles().isEmpty()) {
            return new Pair<>(0, new ArrayList<>());
        }
        ApiResponse rawResponse = issueManager.searchArchiveItems(query, pageIndex, pageSize);
        ArchiveSearchResult response = (ArchiveSearchResult) rawResponse.getData();
        List<ArchiveSearchEntry> searchResults = new ArrayList<>();
        // Stays -1 when the response carries no data and no error, and that -1 is passed on as the
        // total.
        int totalCount = -1;
        Throwable error = rawResponse.error;
        // The error is checked before the data is used and is rethrown as the original throwable.
        if (error != null) {
            throw sneakyThrow(error);
        }
        if (response != null) {
            searchResults = response.getSearchResults();
            totalCount = response.getTotalCount();
        }

        List<SearchSourceItem> results = new ArrayList<>();
        for (ArchiveSearchEntry element : searchResults) {
            // Entries whose type is neither "replica" nor "article" are skipped, so a page may
            // hold fewer items than returned; a null type makes the string switch throw
            // NullPointerException.
            switch (element.getType()) {
                case "replica":
                    results.add(createReplicaItem(element));
                    break;
                case "article":
                    results.add(createArticleItem(element));
                    break;
            }
        }
        return new Pair<>(totalCount, results);
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates unchanged; the
        // declared RuntimeException is never returned and only lets callers write "throw
        // sneakyThrow(e)".
        throw (T) thrown;
    }
}
