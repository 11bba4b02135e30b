/*
 * Declares the issue operations the reader uses: downloading, deleting and tracking offline
 * copies, loading full issues from disk or the API, and querying issue lists, metadata, templates,
 * ads and archive search. Download state is published as observable maps and streams, so callers
 * react to changes instead of polling. Some methods return Observables and others a finished
 * ApiResponse, which in SyneniaIssueManager means the call blocks until the API answers.
 */
package se.synenia.media.reader.issuemanager;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

import se.synenia.media.reader.ads.model.TitleInterstitialAd;
import se.synenia.media.reader.api.jsonrpc.archive.IssueCollectionResult;
import se.synenia.media.reader.issuemanager.query.SearchQuery;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.model.IssueMetaData;
import se.synenia.media.reader.model.TemplateInfo;
import se.synenia.media.reader.model.archive.ArchiveSearchResult;
import se.synenia.media.reader.net.ApiResponse;
import se.synenia.media.reader.service.issuedownloadservice.OpeningIssue;
import se.synenia.prenlyapi.api.model.request.Duration;

import io.reactivex.rxjava3.core.Observable;

public interface IssueManager {

    /**
     * Per-issue download state carried in the progress map. In SyneniaIssueManager an issue that
     * is not downloaded usually has no map entry at all, and NOT_DOWNLOADED is mainly the fallback
     * for a null status.
     */
    enum DownloadStatus {
        DOWNLOADED,
        DOWNLOAD_IN_PROGRESS,
        NOT_DOWNLOADED
    }

    /**
     * Receives updates for one download request. onDownloaded takes an array because one download
     * can report several identifiers, and progress arrives as a whole-number percentage.
     */
    interface DownloadIssueCallback {
        void onDownloadStarted();
        void onDownloaded(IssueIdentifier[] issueIdentifiers);
        void onFail(IssueInfo issueInfo);
        void onDownloadProgress(int progressPercentage);
    }

    void deleteDownloadedIssue(IssueIdentifier issueIdentifier);

    void downloadIssue(IssueIdentifier issueIdentifier);

    void downloadIssue(IssueIdentifier issueIdentifier, DownloadIssueCallback downloadIssueCallback);

    /**
     * isAutomaticDownload picks the automatic rather than the manual download path. The shorter
     * overloads pass no callback and false.
     */
    void downloadIssue(IssueIdentifier issueIdentifier, DownloadIssueCallback downloadIssueCallback, boolean isAutomaticDownload);

    boolean isDownloadingIssue(IssueInfo issue);

    Observable<ApiResponse<Issue>> loadIssue(IssueIdentifier issueIdentifier);

    Observable<ApiResponse<Issue>> localLoadFullIssue(IssueIdentifier issueIdentifier);

    ApiResponse<List<IssueInfo>> requestCarouselIssues(List<Integer> titleIds, int version, int limit);

    Observable<ApiResponse<Issue>> requestFullIssue(IssueIdentifier issueIdentifier);

    ApiResponse<List<IssueInfo>> requestHistoricalIssues(int titleId, int pageIndex, List<Duration> duration);

    Observable<ApiResponse<TitleInterstitialAd>> requestInterstitialAds(int titleId);

    ApiResponse<IssueCollectionResult> requestIssueCollection(List<Integer> titleIds, int daysBack);

    Observable<ApiResponse<IssueMetaData>>requestIssueMetaData(IssueIdentifier issueIdentifier);

    ApiResponse<List<IssueInfo>> requestLatestIssues(int titleId, int pageIndex, List<Integer> additionalTitleIds);

    ApiResponse<List<TemplateInfo>> requestTemplateInfo(IssueIdentifier issueIdentifier, List<String> articleIds, boolean includeArticleTags);

    ApiResponse<ArchiveSearchResult> searchArchiveItems(List<Integer> titleIds, String searchText, int titleId, int pageIndex, LocalDate fromDate, LocalDate toDate);

    ApiResponse<ArchiveSearchResult> searchArchiveItems(SearchQuery searchQuery, int titleId, int pageIndex);

    void startDownloadIssueJob(Context context, String issueId, String titleId, long timeout);

    Observable<List<IssueInfo>> downloadedIssuesStream();

    Observable<Set<OpeningIssue>> issuesOpeningFlow();

    /**
     * Emits a fresh map on every change, keyed by issue, so subscribers always get a whole
     * snapshot rather than single updates.
     */
    Observable<Map<IssueIdentifier, SyneniaIssueManager.DownloadProgress>> getIssueDownloadStatusFlow();

    /**
     * Rebuilds the download map from the issue cache, keeping from the current map only the
     * entries still in progress.
     */
    void syncDownloadedIssues();
}
