/*
 * Implements the reader's PrenlyApi over the cached Prenly REST client. Each request method except
 * requestFullIssue goes through request, which waits for a context token and then runs a per-call
 * lambda against the cached API. The raw result is mapped to model types by a converter, wrapped
 * by ResultWrapper into ApiResponse values and subscribed on the io scheduler. requestFullIssue is
 * instead delegated to a new PrenlyApiJsonRpc and skips the token step.
 */
package se.synenia.media.reader.api.rest;

import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import se.synenia.media.reader.ads.model.TitleInterstitialAd;
import se.synenia.media.reader.api.PrenlyApi;
import se.synenia.media.reader.api.jsonrpc.PrenlyApiJsonRpc;
import se.synenia.media.reader.api.jsonrpc.archive.IssueCollectionResult;
import se.synenia.media.reader.api.rest.converters.InterstitialAdConverter;
import se.synenia.media.reader.api.rest.converters.IssueInfoConverter;
import se.synenia.media.reader.api.rest.converters.SearchEntryConverter;
import se.synenia.media.reader.api.rest.converters.TemplateConverter;
import se.synenia.media.reader.api.rest.converters.TitleConverter;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.model.IssueMetaData;
import se.synenia.media.reader.model.TemplateInfo;
import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.model.archive.ArchiveSearchResult;
import se.synenia.media.reader.net.ApiResponse;
import se.synenia.media.reader.net.SyneniaContentApi;
import se.synenia.prenlyapi.api.PrenlyCachedRestApi;
import se.synenia.prenlyapi.api.model.request.CommaSeparatedList;
import se.synenia.prenlyapi.api.model.request.Duration;

import unnamed.CacheTokenManager;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableConverter;

public class PrenlyApiRest implements PrenlyApi {
    private static final String TAG = "IssueApiRest";
    private final CacheTokenManager.TokenFetcher cacheTokenManager;
    private final PrenlyCachedRestApi cachedApi;
    /**
     * Pattern of four-digit year, two-digit month and two-digit day separated by hyphens; Joda
     * formatters are immutable, so one static instance serves all calls.
     */
    private final static DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");

    public PrenlyApiRest(PrenlyCachedRestApi prenlyRest, CacheTokenManager.TokenFetcher cacheTokenManager) {
        cachedApi = prenlyRest;
        this.cacheTokenManager = cacheTokenManager;
    }

    /**
     * Returns null for a null date, so a missing bound stays null in the request.
     */
    public static String formatApiDate(LocalDate date) {
        if (date == null) {
            return null;
        }
        return date.toString(formatter);
    }

    /**
     * The emitted token is not passed to the builder; the stream only gates the call. With
     * switchMap, a new emission from the token stream drops the running request and starts
     * another. Errors from the token fetch reach ResultWrapper just like request errors.
     */
    private <T> Observable<T> request(RequestBuilder<T> requestBuilder) {
        // Obtain a cache token before performing the actual request
        return cacheTokenManager.requestCacheTokenStream()
                .switchMap(token -> requestBuilder.makeRequest(cachedApi));
    }

    @Override
    public Observable<ApiResponse<List<IssueInfo>>> requestCarouselIssues(List<Integer> titleIds, int limit, int offset) {
        // convertIssueInfos removes null issues. subscribeOn puts the whole subscription,
        // including the token fetch and the request, on the io scheduler.
        return request((api) -> api.getCarouselIssues(new CommaSeparatedList<>(titleIds), limit, offset))
                .map((issueList) -> IssueInfoConverter.convertIssueInfos(issueList.getIssues()))
                .to(new ResultWrapper<>())
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<ApiResponse<Issue>> requestFullIssue(IssueIdentifier issueIdentifier) {
        // A fresh PrenlyApiJsonRpc is created on each call, and this path does not wait on the
        // token stream that request uses.
        return new PrenlyApiJsonRpc().requestFullIssue(issueIdentifier)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<ApiResponse<List<IssueInfo>>> requestHistoricalIssues(int limit, List<Duration> durations, int offset) {
        return request((api) -> api.getHistoricalIssues(limit, new CommaSeparatedList<>(durations)))
                .map((issueList) -> IssueInfoConverter.convertIssueInfos(issueList.getIssues()))
                .to(new ResultWrapper<>())
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<ApiResponse<TitleInterstitialAd>> requestInterstitialAds(int titleId) {
        // titleId is used twice: as the query parameter and as an argument to the converter.
        return request((api) -> api.getAllActiveAds(titleId))
                .map((ads) -> InterstitialAdConverter.convertInterstitialAdToList(ads, titleId))
                .to(new ResultWrapper<>())
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<ApiResponse<IssueCollectionResult>> requestIssueCollection(List<Integer> titleIds, int slug) {
        return request((api) -> api.getIssueCollection(new CommaSeparatedList<>(titleIds), slug))
                .map(IssueInfoConverter::convertIssueCollection)
                .to(new ResultWrapper<>())
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<ApiResponse<IssueMetaData>> requestIssueMetadata(IssueIdentifier issueIdentifier) {
        // Only the issue id from the identifier is sent. The converter reads the meta part of the
        // response, so a null meta gives a null IssueMetaData inside a success response.
        return request((api) -> api.getIssueMeta(issueIdentifier.getIssueId()))
                .map((issue) -> IssueInfoConverter.convertToIssueMetaData(issue.getMeta()))
                .to(new ResultWrapper<>())
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<ApiResponse<List<IssueInfo>>> requestIssues(int limit, List<Integer> titleIds) {
        return request((api) -> api.getIssuesLatest(limit, new CommaSeparatedList<>(titleIds)))
                .map((issueList) -> IssueInfoConverter.convertIssueInfos(issueList.getIssues()))
                .to(new ResultWrapper<>())
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<ApiResponse<List<IssueInfo>>> requestLatestIssues(int limit, int offset) {
        return request((api) -> api.getLatestIssues(limit, offset))
                .map((issueList) -> IssueInfoConverter.convertIssueInfos(issueList.getIssues()))
                .to(new ResultWrapper<>())
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<ApiResponse<List<TemplateInfo>>> requestTemplateInfo(IssueIdentifier issueIdentifier, List<String> fileNames, boolean reportData) {
        // Template files are requested per title, with the file names wrapped in one
        // CommaSeparatedList parameter.
        return request((api) -> api.getTemplate(issueIdentifier.getTitleId(), new CommaSeparatedList<>(fileNames)))
                .map((response) -> TemplateConverter.convertTemplateResponse(response, issueIdentifier.getTitleId()))
                .to(new ResultWrapper<>())
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<ApiResponse<List<Title>>> requestTitles(SyneniaContentApi.TitlesRequestParams titlesRequestParams) {
        return request((api) -> api.getTitles(titlesRequestParams.getNullablePreferredTitleId()))
                .map(TitleConverter::convertAvailableTitlesListResponse)
                .to(new ResultWrapper<>())
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<ApiResponse<ArchiveSearchResult>> searchArchiveItems(List<Integer> titleIds, String query, int limit, int offset, LocalDate fromDate, LocalDate toDate) {
        // Both bounds are formatted before the request so the lambda captures ready strings; a
        // null bound is passed on as null.
        String to = formatApiDate(toDate);
        String from = formatApiDate(fromDate);
        return request((api) -> api.getSearchIssues(new CommaSeparatedList<>(titleIds), query, from, to, limit, offset))
                .map(SearchEntryConverter::convertSearchEntryResponse)
                .to(new ResultWrapper<>())
                .subscribeOn(Schedulers.io());
    }


    /**
     * Per-call recipe for the API request; request invokes it with the cached API once the token
     * stream emits.
     */
    public interface RequestBuilder<T> {
        Observable<T> makeRequest(PrenlyCachedRestApi prenlyCachedRestApi);
    }

    /**
     * Turns each value into ApiResponse.success and an error into a single ApiResponse.failure
     * value, after which the stream completes. Subscribers therefore receive failures as data and
     * never see onError.
     */
    public static class ResultWrapper<T> implements ObservableConverter<T, Observable<ApiResponse<T>>> {
        @Override
        public Observable<ApiResponse<T>> apply(Observable<T> single) {
            return single.map(ApiResponse::success).onErrorReturn(ApiResponse::failure);
        }
    }
}
