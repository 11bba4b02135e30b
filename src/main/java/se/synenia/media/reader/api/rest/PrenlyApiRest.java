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
import unnamed.Schedulers;
import unnamed.Single;
import unnamed.Transformer;

/**
 * REST implementation of PrenlyApi. Every request first waits for a context token, then maps the
 * result to the model and wraps it in an ApiResponse.
 */
public class PrenlyApiRest implements PrenlyApi {
    private static final String TAG = "IssueApiRest";
    private final CacheTokenManager.TokenFetcher cacheTokenManager;
    private final PrenlyCachedRestApi cachedApi;
    /**
     * Dates are sent as ISO calendar dates, for example 2020-03-05, with no time part.
     */
    private final static DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");

    public PrenlyApiRest(PrenlyCachedRestApi prenlyRest, CacheTokenManager.TokenFetcher cacheTokenManager) {
        cachedApi = prenlyRest;
        this.cacheTokenManager = cacheTokenManager;
    }

    public static String formatApiDate(LocalDate date) {
        if (date == null) {
            return null;
        }
        return date.toString(formatter);
    }

    /**
     * The token value itself is not passed on; the token stream only has to complete before the
     * request is built.
     */
    private <T> Single<T> request(RequestBuilder<T> requestBuilder) {
        // Obtain a cache token before performing the actual request
        return cacheTokenManager.requestCacheTokenStream()
                .X(token -> requestBuilder.makeRequest(cachedApi));
    }

    @Override
    public Single<ApiResponse<List<IssueInfo>>> requestCarouselIssues(List<Integer> titleIds, int limit, int offset) {
        return request((api) -> api.getCarouselIssues(new CommaSeparatedList<>(titleIds), limit, offset))
                .I((issueList) -> IssueInfoConverter.convertIssueInfos(issueList.getIssues()))
                .d0(new ResultWrapper<>())
                .W(Schedulers.b());
    }

    @Override
    public Single<ApiResponse<Issue>> requestFullIssue(IssueIdentifier issueIdentifier) {
        // Full issues are still fetched over JSON-RPC and bypass the token step used by the other
        // requests.
        return new PrenlyApiJsonRpc().requestFullIssue(issueIdentifier)
                .W(Schedulers.b());
    }

    @Override
    public Single<ApiResponse<List<IssueInfo>>> requestHistoricalIssues(int limit, List<Duration> durations, int offset) {
        // The offset argument is not sent with this request.
        return request((api) -> api.getHistoricalIssues(limit, new CommaSeparatedList<>(durations)))
                .I((issueList) -> IssueInfoConverter.convertIssueInfos(issueList.getIssues()))
                .d0(new ResultWrapper<>())
                .W(Schedulers.b());
    }

    @Override
    public Single<ApiResponse<TitleInterstitialAd>> requestInterstitialAds(int titleId) {
        return request((api) -> api.getAllActiveAds(titleId))
                .I((ads) -> InterstitialAdConverter.convertInterstitialAdToList(ads, titleId))
                .d0(new ResultWrapper<>())
                .W(Schedulers.b());
    }

    @Override
    public Single<ApiResponse<IssueCollectionResult>> requestIssueCollection(List<Integer> titleIds, int slug) {
        return request((api) -> api.getIssueCollection(new CommaSeparatedList<>(titleIds), slug))
                .I(IssueInfoConverter::convertIssueCollection)
                .d0(new ResultWrapper<>())
                .W(Schedulers.b());
    }

    @Override
    public Single<ApiResponse<IssueMetaData>> requestIssueMetadata(IssueIdentifier issueIdentifier) {
        return request((api) -> api.getIssueMeta(issueIdentifier.getIssueId()))
                .I((issue) -> IssueInfoConverter.convertToIssueMetaData(issue.getMeta()))
                .d0(new ResultWrapper<>())
                .W(Schedulers.b());
    }

    @Override
    public Single<ApiResponse<List<IssueInfo>>> requestIssues(int limit, List<Integer> titleIds) {
        return request((api) -> api.getIssuesLatest(limit, new CommaSeparatedList<>(titleIds)))
                .I((issueList) -> IssueInfoConverter.convertIssueInfos(issueList.getIssues()))
                .d0(new ResultWrapper<>())
                .W(Schedulers.b());
    }

    @Override
    public Single<ApiResponse<List<IssueInfo>>> requestLatestIssues(int limit, int offset) {
        return request((api) -> api.getLatestIssues(limit, offset))
                .I((issueList) -> IssueInfoConverter.convertIssueInfos(issueList.getIssues()))
                .d0(new ResultWrapper<>())
                .W(Schedulers.b());
    }

    @Override
    public Single<ApiResponse<List<TemplateInfo>>> requestTemplateInfo(IssueIdentifier issueIdentifier, List<String> fileNames, boolean reportData) {
        return request((api) -> api.getTemplate(issueIdentifier.getTitleId(), new CommaSeparatedList<>(fileNames)))
                .I((response) -> TemplateConverter.convertTemplateResponse(response, issueIdentifier.getTitleId()))
                .d0(new ResultWrapper<>())
                .W(Schedulers.b());
    }

    @Override
    public Single<ApiResponse<List<Title>>> requestTitles(SyneniaContentApi.TitlesRequestParams titlesRequestParams) {
        return request((api) -> api.getTitles(titlesRequestParams.getNullablePreferredTitleId()))
                .I(TitleConverter::convertAvailableTitlesListResponse)
                .d0(new ResultWrapper<>())
                .W(Schedulers.b());
    }

    @Override
    public Single<ApiResponse<ArchiveSearchResult>> searchArchiveItems(List<Integer> titleIds, String query, int limit, int offset, LocalDate fromDate, LocalDate toDate) {
        // A null date becomes a null parameter, so an open date range is expressed by leaving out
        // that bound.
        String to = formatApiDate(toDate);
        String from = formatApiDate(fromDate);
        return request((api) -> api.getSearchIssues(new CommaSeparatedList<>(titleIds), query, from, to, limit, offset))
                .I(SearchEntryConverter::convertSearchEntryResponse)
                .d0(new ResultWrapper<>())
                .W(Schedulers.b());
    }


    public interface RequestBuilder<T> {
        Single<T> makeRequest(PrenlyCachedRestApi prenlyCachedRestApi);
    }

    /**
     * Turns success into ApiResponse.success and any error into ApiResponse.failure, so
     * subscribers get a value in place of an error signal.
     */
    public static class ResultWrapper<T> implements Transformer<T, Single<ApiResponse<T>>> {
        @Override
        public Single<ApiResponse<T>> apply(Single<T> single) {
            return single.I(ApiResponse::success).O(ApiResponse::failure);
        }
    }
}
