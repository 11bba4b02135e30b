/*
 * Turns archive search results from the prenly API model into the reader's archive search model.
 * convertSearchEntryResponse converts the result list entry by entry through convertSearchEntryTo.
 * That method builds each nested issue, section, replica, article, title and media object with its
 * own converter. Every per-object converter returns null for a null input, so an entry without,
 * for example, a replica simply gets a null replica. The class has only static methods and a
 * private constructor.
 */
package se.synenia.media.reader.api.rest.converters;

import java.util.List;

import se.synenia.media.reader.model.archive.ArchiveSearchEntry;
import se.synenia.media.reader.model.archive.ArchiveSearchResult;
import se.synenia.media.reader.model.archive.SearchArticle;
import se.synenia.media.reader.model.archive.SearchIssue;
import se.synenia.media.reader.model.archive.SearchMedia;
import se.synenia.media.reader.model.archive.SearchReplica;
import se.synenia.media.reader.model.archive.SearchSection;
import se.synenia.media.reader.model.archive.SearchTitle;
import se.synenia.media.reader.utils.ArrayUtils;
import se.synenia.prenlyapi.api.model.ArchiveSearchEntryTO;
import se.synenia.prenlyapi.api.model.ArchiveSearchResultTO;
import se.synenia.prenlyapi.api.model.SearchArticleTO;
import se.synenia.prenlyapi.api.model.SearchIssueTO;
import se.synenia.prenlyapi.api.model.SearchMediaTO;
import se.synenia.prenlyapi.api.model.SearchReplicaTO;
import se.synenia.prenlyapi.api.model.SearchSectionTO;
import se.synenia.prenlyapi.api.model.SearchTitleTO;

public class SearchEntryConverter {
    private SearchEntryConverter() {
    }

    /**
     * Keeps only the id, publication date and default view of the search issue.
     */
    public static SearchIssue convertIssueTo(SearchIssueTO searchIssue) {
        return searchIssue == null ? null :
                new SearchIssue(searchIssue.getId(), searchIssue.getPublicationDate(),
                        searchIssue.getDefaultView());
    }

    /**
     * Carries the article id, article version id, spread number, page number and authors.
     */
    public static SearchArticle convertSearchArticleTO(SearchArticleTO searchArticle) {
        return searchArticle == null ? null :
                new SearchArticle(searchArticle.getId(), searchArticle.getArticleVersionId(),
                        searchArticle.getSpreadNo(), searchArticle.getPageNo(), searchArticle.getAuthors());
    }

    /**
     * The response must not be null, because it is read directly. The total count is taken from
     * the response as is and is not recomputed from the converted list.
     */
    public static ArchiveSearchResult convertSearchEntryResponse(ArchiveSearchResultTO archiveSearchResponse) {
        List<ArchiveSearchEntry> entries =
                ArrayUtils.convert(archiveSearchResponse.getSearchResults(), SearchEntryConverter::convertSearchEntryTo);
        return new ArchiveSearchResult(entries, archiveSearchResponse.getTotalCount());
    }

    /**
     * Passes the six nested objects through their converters in the order the ArchiveSearchEntry
     * constructor expects, after description, excerpt, headline and type.
     */
    public static ArchiveSearchEntry convertSearchEntryTo(ArchiveSearchEntryTO archiveSearchEntry) {
        return archiveSearchEntry == null ? null :
                new ArchiveSearchEntry(archiveSearchEntry.getDescription(), archiveSearchEntry.getExcerpt(),
                        archiveSearchEntry.getHeadline(), archiveSearchEntry.getType(),
                        convertIssueTo(archiveSearchEntry.getIssue()),
                        convertSectionTo(archiveSearchEntry.getSection()),
                        convertSearchReplicaTo(archiveSearchEntry.getReplica()),
                        convertSearchArticleTO(archiveSearchEntry.getArticle()),
                        convertSearchTitleTO(archiveSearchEntry.getTitle()),
                        convertSearchMediaTO(archiveSearchEntry.getMedia()));
    }

    public static SearchMedia convertSearchMediaTO(SearchMediaTO searchMedia) {
        return searchMedia == null ? null :
                new SearchMedia(searchMedia.getChecksum());
    }

    /**
     * Copies spread id, spread number and page number, and keeps no other replica data.
     */
    public static SearchReplica convertSearchReplicaTo(SearchReplicaTO searchReplica) {
        return searchReplica == null ? null :
                new SearchReplica(searchReplica.getSpreadId(), searchReplica.getSpreadNo(), searchReplica.getPageNo());
    }

    public static SearchTitle convertSearchTitleTO(SearchTitleTO searchTitle) {
        return searchTitle == null ? null :
                new SearchTitle(searchTitle.getId(), searchTitle.getName());
    }

    /**
     * Reads the public id and name fields directly, where the other converters here call getters.
     */
    public static SearchSection convertSectionTo(SearchSectionTO searchSection) {
        return searchSection == null ? null :
                new SearchSection(searchSection.id, searchSection.name);
    }
}
