/*
 * Maps archive search transfer objects into the reader's archive search model.
 * convertSearchEntryResponse converts the result list through ArrayUtils.convert with
 * convertSearchEntryTo. That method builds one entry from six nested parts (issue, section,
 * replica, article, title and media), each through its own mapper. Every nested mapper returns
 * null for null input, so an entry with no section or replica simply carries null there.
 */
package se.synenia.media.reader.api.jsonrpc.converters;

import java.util.List;

import se.synenia.media.reader.api.jsonrpc.archive.ArchiveSearchEntryTO;
import se.synenia.media.reader.api.jsonrpc.archive.ArchiveSearchResultTO;
import se.synenia.media.reader.api.jsonrpc.archive.SearchArticleTO;
import se.synenia.media.reader.api.jsonrpc.archive.SearchIssueTO;
import se.synenia.media.reader.api.jsonrpc.archive.SearchMediaTO;
import se.synenia.media.reader.api.jsonrpc.archive.SearchReplicaTO;
import se.synenia.media.reader.api.jsonrpc.archive.SearchSectionTO;
import se.synenia.media.reader.api.jsonrpc.archive.SearchTitleTO;
import se.synenia.media.reader.model.archive.ArchiveSearchEntry;
import se.synenia.media.reader.model.archive.ArchiveSearchResult;
import se.synenia.media.reader.model.archive.SearchArticle;
import se.synenia.media.reader.model.archive.SearchIssue;
import se.synenia.media.reader.model.archive.SearchMedia;
import se.synenia.media.reader.model.archive.SearchReplica;
import se.synenia.media.reader.model.archive.SearchSection;
import se.synenia.media.reader.model.archive.SearchTitle;
import se.synenia.media.reader.utils.ArrayUtils;

public class SearchEntryConverter {
    public static SearchIssue convertIssueTo(SearchIssueTO issue) {
        if (issue == null) {
            return null;
        }
        // The default view is passed through unchanged; this mapper does no lookup or validation.
        return new SearchIssue(issue.getId(), issue.getPublicationDate(), issue.getDefaultView());
    }

    public static SearchArticle convertSearchArticleTO(SearchArticleTO article) {
        if (article == null) {
            return null;
        }
        return new SearchArticle(article.getId(), article.getArticleVersionId(), article.getSpreadNo(),
                article.getPageNo(), article.getAuthors());
    }

    /**
     * Unlike the other methods here, this one has no null guard, so response must not be null. The
     * total count comes from the server rather than from the list size, so it can exceed the
     * number of entries returned, for example a page of 20 out of 340 matches.
     */
    public static ArchiveSearchResult convertSearchEntryResponse(ArchiveSearchResultTO response) {
        // Null entries are not removed here: convertSearchEntryTo maps null to null and no later
        // step filters them.
        List<ArchiveSearchEntry> searchResults = ArrayUtils.convert(response.getSearchResults(), SearchEntryConverter::convertSearchEntryTo);
        return new ArchiveSearchResult(searchResults, response.getTotalCount());
    }

    public static ArchiveSearchEntry convertSearchEntryTo(ArchiveSearchEntryTO searchResult) {
        if (searchResult == null) {
            return null;
        }
        return new ArchiveSearchEntry(
                searchResult.getDescription(),
                searchResult.getExcerpt(),
                searchResult.getHeadline(),
                searchResult.getType(),
                convertIssueTo(searchResult.getIssue()),
                convertSectionTo(searchResult.getSection()),
                convertSearchReplicaTo(searchResult.getReplica()),
                convertSearchArticleTO(searchResult.getArticle()),
                convertSearchTitleTO(searchResult.getTitle()),
                convertSearchMediaTO(searchResult.getMedia())
        );
    }

    public static SearchMedia convertSearchMediaTO(SearchMediaTO media) {
        if (media == null) {
            return null;
        }
        return new SearchMedia(media.getChecksum());
    }

    public static SearchReplica convertSearchReplicaTo(SearchReplicaTO replica) {
        if (replica == null) {
            return null;
        }
        // Spread and page numbers are copied as they are, without any range check or offset.
        return new SearchReplica(replica.getSpreadId(), replica.getSpreadNo(), replica.getPageNo());
    }

    public static SearchTitle convertSearchTitleTO(SearchTitleTO title) {
        if (title == null) {
            return null;
        }
        return new SearchTitle(title.getId(), title.getName());
    }

    public static SearchSection convertSectionTo(SearchSectionTO section) {
        if (section == null) {
            return null;
        }
        // SearchSectionTO is read through its public id and name fields instead of getters.
        return new SearchSection(section.id, section.name);
    }
}
