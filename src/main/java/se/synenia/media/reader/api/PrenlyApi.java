package se.synenia.media.reader.api;

import java.util.List;

import org.joda.time.LocalDate;

import se.synenia.media.reader.ads.model.TitleInterstitialAd;
import se.synenia.media.reader.api.jsonrpc.archive.IssueCollectionResult;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.model.IssueMetaData;
import se.synenia.media.reader.model.TemplateInfo;
import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.model.archive.ArchiveSearchResult;
import se.synenia.media.reader.net.ApiResponse;
import se.synenia.media.reader.net.SyneniaContentApi;
import se.synenia.prenlyapi.api.model.request.Duration;

import io.reactivex.rxjava3.core.Observable;

/**
 * Backend operations of the reader; every call returns its result wrapped in an ApiResponse.
 */
public interface PrenlyApi {
    Observable<ApiResponse<List<IssueInfo>>> requestCarouselIssues(List<Integer> titles, int issueIndex, int issuesPerTitle);

    /**
     * @param identifier information about the Issue
     * @return the Issue
     */
    Observable<ApiResponse<Issue>> requestFullIssue(IssueIdentifier identifier);

    /**
     * @param titleId   Prenly Title.id
     * @param durations A list of durations since current date
     * @param maxCount  upper limit issues per duration period
     * @return list of IssueInfos for a title
     */
    Observable<ApiResponse<List<IssueInfo>>> requestHistoricalIssues(int titleId, List<Duration> durations, int maxCount);

    /**
     * Takes the Prenly title id and returns that title's interstitial ads.
     */
    Observable<ApiResponse<TitleInterstitialAd>> requestInterstitialAds(int titlePrenlyId);

    Observable<ApiResponse<IssueCollectionResult>> requestIssueCollection(List<Integer> titleIds, int issueIndex);

    /**
     * @param identifier information about the Issue
     * @return the metadata of the Issue
     */
    Observable<ApiResponse<IssueMetaData>> requestIssueMetadata(IssueIdentifier identifier);

    /**
     * @param titleId  Prenly Title.id
     * @param issueIds A list of Prenly Issue.ids requested
     * @return a list of IssueInfos
     */
    Observable<ApiResponse<List<IssueInfo>>> requestIssues(int titleId, List<Integer> issueIds);

    Observable<ApiResponse<List<IssueInfo>>> requestLatestIssues(int titleId, int maxCount);

    /**
     * When mobile is true, templates for mobile layouts are requested.
     */
    Observable<ApiResponse<List<TemplateInfo>>> requestTemplateInfo(IssueIdentifier issueIdentifier,
            List<String> templateNames, boolean mobile);

    Observable<ApiResponse<List<Title>>> requestTitles(SyneniaContentApi.TitlesRequestParams titleRequest);

    /**
     * The page argument selects a page of search results; the two dates bound the search by issue
     * date.
     */
    Observable<ApiResponse<ArchiveSearchResult>> searchArchiveItems(List<Integer> titleIds, String searchFor, int page, int thumbnailsPerIssue, LocalDate dateFrom, LocalDate dateTo);
}
