/*
 * Turns archive data into the item objects that the search archive list displays. Search results
 * arrive as article, replica or issue source items, and plain issues arrive as IssueInfo. Each is
 * mapped to a matching adapter item, and articles and replicas also get a footer string. Loading
 * state comes from matching the item's issue identifier, and for articles its article id, against
 * the set of issues being opened. Download progress is looked up in a map keyed by issue
 * identifier. Nothing is kept between calls, so the caller passes the current opening set and
 * progress map every time.
 */
package se.synenia.media.reader.screens.archive.adapter;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.database.TitleCache;
import se.synenia.media.reader.issuemanager.SyneniaIssueManager.DownloadProgress;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.model.archive.SearchSection;
import se.synenia.media.reader.screens.archive.adapter.items.ArchiveAdapterItem;
import se.synenia.media.reader.screens.archive.adapter.items.IssueArchiveItem;
import se.synenia.media.reader.screens.archive.adapter.items.SearchArticleItem;
import se.synenia.media.reader.screens.archive.adapter.items.SearchReplicaItem;
import se.synenia.media.reader.screens.archive.datasource.items.SearchSourceArticleItem;
import se.synenia.media.reader.screens.archive.datasource.items.SearchSourceIssueItem;
import se.synenia.media.reader.screens.archive.datasource.items.SearchSourceItem;
import se.synenia.media.reader.screens.archive.datasource.items.SearchSourceReplicaItem;
import se.synenia.media.reader.service.issuedownloadservice.OpeningIssue;

public class ArchiveAdapterItemConverter {

    /**
     * Middle dot with a space on each side, placed between footer parts, so two parts read as "A ·
     * B".
     */
    private static final String FOOTER_SEPARATOR = " \u00B7 ";

    /**
     * The article footer holds only the section name. When the section is null or has no name, the
     * list stays empty and the result is an empty string. Uppercasing uses the English locale so
     * the text does not change with the device language.
     */
    private String createArticleFooter(SearchSourceArticleItem articleItem) {
        List<String> footerParts = new ArrayList<>();

        SearchSection section = articleItem.getSection();

        if (section != null && section.name != null && !section.name.isEmpty()) {
            footerParts.add(articleItem.getSection().name);
        }

        return TextUtils.join(FOOTER_SEPARATOR, footerParts).toUpperCase(Locale.ENGLISH);
    }

    /**
     * Starts with the page number formatted through the pagenum_format string resource, then adds
     * the section name when there is one. With a section the result is the page text, the
     * separator and the section, all uppercased; without one it is the page text alone.
     */
    private String createReplicaFooter(SearchSourceReplicaItem replicaItem) {
        Context applicationContext = SyneniaReaderApplication.getContext();
        List<String> footerParts = new ArrayList<>();

        String pageInfo = applicationContext.getString(
                R.string.pagenum_format, String.valueOf(replicaItem.getReplica().getPageNo()));

        footerParts.add(pageInfo);

        SearchSection section = replicaItem.getSection();

        if (section != null && section.name != null && !section.name.isEmpty()) {
            footerParts.add(replicaItem.getSection().name);
        }

        return TextUtils.join(FOOTER_SEPARATOR, footerParts).toUpperCase(Locale.ENGLISH);
    }

    /**
     * Returns null when the map has no entry for the issue, and that null is passed on to
     * IssueArchiveItem as it is.
     */
    private DownloadProgress getDownloadProgress(IssueIdentifier identifier, Map<IssueIdentifier, DownloadProgress> downloadProgressMap) {
        return downloadProgressMap.get(identifier);
    }

    private DownloadProgress getDownloadProgress(SearchSourceIssueItem issueItem, Map<IssueIdentifier, DownloadProgress> downloadProgressMap) {
        return getDownloadProgress(issueItem.getIssueIdentifier(), downloadProgressMap);
    }

    /**
     * Stops at the first opening issue with an equal identifier; an empty set gives false.
     */
    private boolean isItemLoading(IssueIdentifier issueIdentifier, Set<OpeningIssue> openingIssues) {
        boolean isLoading = false;
        for (OpeningIssue openingIssue : openingIssues) {
            isLoading = issueIdentifier.equals(openingIssue.issueIdentifier);
            if (isLoading) {
                break;
            }
        }
        return isLoading;
    }

    /**
     * The check is chosen by the item's concrete type on each pass over the opening issues, and
     * the loop stops at the first match. An article counts only when its issue matches some
     * opening issue and its article id equals the current opening issue's article id. A replica or
     * an issue needs only the issue match. Any other type, or an empty set, gives false.
     */
    private boolean isItemLoading(SearchSourceItem item, Set<OpeningIssue> openingIssues) {
        boolean isLoading = false;
        for (OpeningIssue openingIssue : openingIssues) {
            if (item instanceof SearchSourceArticleItem) {
                SearchSourceArticleItem articleItem = (SearchSourceArticleItem) item;
                isLoading = isItemLoading(articleItem.getIssueIdentifier(), openingIssues) && articleItem.getArticleId() == openingIssue.articleId;
            } else if (item instanceof SearchSourceReplicaItem) {
                SearchSourceReplicaItem replicaItem = (SearchSourceReplicaItem) item;
                isLoading = isItemLoading(replicaItem.getIssueIdentifier(), openingIssues);
            } else if (item instanceof SearchSourceIssueItem) {
                SearchSourceIssueItem issueItem = (SearchSourceIssueItem) item;
                isLoading = isItemLoading(issueItem.getIssueIdentifier(), openingIssues);
            }
            if (isLoading) {
                break;
            }
        }
        return isLoading;
    }

    /**
     * Used for plain issue listings; the title is fetched from TitleCache by the issue's title id.
     */
    public ArchiveAdapterItem issueInfoToAdapterItem(IssueInfo issue, Set<OpeningIssue> openingIssues, Map<IssueIdentifier, DownloadProgress> downloadProgressMap) {
        boolean isLoading = isItemLoading(issue.getIdentifier(), openingIssues);
        Title title = TitleCache.getTitle(issue.getTitleId());
        return new IssueArchiveItem(title, issue, isLoading, getDownloadProgress(issue.getIdentifier(), downloadProgressMap));
    }

    /**
     * Loading state is worked out before the type switch, so all three branches share it. Any
     * other subtype throws, so a new source type needs its own branch here.
     */
    public ArchiveAdapterItem sourceToAdapterItem(SearchSourceItem item, Set<OpeningIssue> openingIssues, Map<IssueIdentifier, DownloadProgress> downloadProgressMap) {
        boolean isLoading = isItemLoading(item, openingIssues);
        if (item instanceof SearchSourceArticleItem) {
            SearchSourceArticleItem articleItem = (SearchSourceArticleItem) item;
            String footer = createArticleFooter(articleItem);
            return new SearchArticleItem(articleItem.getIssueIdentifier(), articleItem.getArticleId(), articleItem.getTitleName(), articleItem.getHeadline(), articleItem.getExcerpt(), articleItem.getMediaChecksum(), articleItem.getPublicationDate(), footer, isLoading);
        } else if (item instanceof SearchSourceReplicaItem) {
            SearchSourceReplicaItem replicaItem = (SearchSourceReplicaItem) item;
            String footer = createReplicaFooter(replicaItem);
            return new SearchReplicaItem(replicaItem.getIssueIdentifier(), replicaItem.getReplica(), replicaItem.getTitleName(), replicaItem.getExcerpt(), replicaItem.getMediaChecksum(), replicaItem.getPublicationDate(), footer, isLoading);
        } else if (item instanceof SearchSourceIssueItem) {
            SearchSourceIssueItem issueItem = (SearchSourceIssueItem) item;
            return new IssueArchiveItem(issueItem.getTitle(), issueItem.getIssue(), isLoading, getDownloadProgress(issueItem, downloadProgressMap));
        } else {
            throw new RuntimeException("Received unknown search source type");
        }
    }
}
