/*
 * Exposes one shared PrenlyApi entry point that forwards every request to the PrenlyApi
 * implementation most recently handed to setup. getInstance lazily creates the single router.
 * setup must run before any request, because each overriding method calls the api field directly
 * with identical arguments and returns its Observable unchanged. Replacing the delegate through
 * setup redirects later calls without callers needing a new reference.
 */
package se.synenia.media.reader.api.router;

import java.util.List;

import org.joda.time.LocalDate;

import se.synenia.media.reader.ads.model.TitleInterstitialAd;
import se.synenia.media.reader.api.PrenlyApi;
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

public class PrenlyApiRouter implements PrenlyApi {

    /**
     * Set on the first getInstance call and returned on every later call.
     */
    private static PrenlyApiRouter instance;

    /**
     * Null until setup is called. Every request method dereferences it, so calling one earlier
     * throws a NullPointerException.
     */
    private PrenlyApi api;

    /**
     * Synchronized so that concurrent first calls cannot create two routers.
     */
    public static synchronized PrenlyApiRouter getInstance() {
        if(instance == null) {
            instance = new PrenlyApiRouter();
        }
        return instance;
    }

    /**
     * Like every method below, passes its arguments on unchanged; the router adds no caching,
     * retry or conversion.
     */
    @Override
    public Observable<ApiResponse<List<IssueInfo>>> requestCarouselIssues(List<Integer> titles,
                                                                   int size, int rows) {
        return api.requestCarouselIssues(titles, size, rows);
    }

    @Override
    public Observable<ApiResponse<Issue>> requestFullIssue(IssueIdentifier issue) {
        return api.requestFullIssue(issue);
    }

    @Override
    public Observable<ApiResponse<List<IssueInfo>>> requestHistoricalIssues(int titleId, List<Duration> durations,
                                                                     int size) {
        return api.requestHistoricalIssues(titleId, durations, size);
    }

    @Override
    public Observable<ApiResponse<TitleInterstitialAd>> requestInterstitialAds(int titleId) {
        return api.requestInterstitialAds(titleId);
    }

    @Override
    public Observable<ApiResponse<IssueCollectionResult>> requestIssueCollection(List<Integer> titles, int size) {
        return api.requestIssueCollection(titles, size);
    }

    @Override
    public Observable<ApiResponse<IssueMetaData>> requestIssueMetadata(IssueIdentifier issue) {
        return api.requestIssueMetadata(issue);
    }

    @Override
    public Observable<ApiResponse<List<IssueInfo>>> requestIssues(int titleId, List<Integer> dateList) {
        return api.requestIssues(titleId, dateList);
    }

    @Override
    public Observable<ApiResponse<List<IssueInfo>>> requestLatestIssues(int titleId, int size) {
        return api.requestLatestIssues(titleId, size);
    }

    @Override
    public Observable<ApiResponse<List<TemplateInfo>>> requestTemplateInfo(IssueIdentifier issue, List<String> templates,
                                                                    boolean updateAll) {
        return api.requestTemplateInfo(issue, templates, updateAll);
    }

    @Override
    public Observable<ApiResponse<List<Title>>> requestTitles(SyneniaContentApi.TitlesRequestParams params) {
        return api.requestTitles(params);
    }

    /**
     * The date range and paging values are forwarded as given, and the router checks none of them.
     */
    @Override
    public Observable<ApiResponse<ArchiveSearchResult>> searchArchiveItems(List<Integer> titles, String query, int page,
                                                                    int limit, LocalDate fromDate, LocalDate toDate) {
        return api.searchArchiveItems(titles, query, page, limit, fromDate, toDate);
    }

    /**
     * Replaces the delegate, and can be called again to point the shared router at a different
     * implementation.
     */
    public void setup(PrenlyApi api) {
        this.api = api;
    }
}
