/*
 * Adapts the PrenlyApi interface to the static SyneniaContentApi request calls. Each method wraps
 * its blocking request in a callable and hands it to SyneniaContentApi.toObservable. Ten of the
 * twelve methods add subscribeOn(Schedulers.io()). requestTitles and searchArchiveItems do not, so
 * their request runs on whatever thread subscribes. Three methods reshape data on the way:
 * requestHistoricalIssues builds a filter map, requestInterstitialAds maps the ads payload into
 * InterstitialAd objects, and searchArchiveItems converts the raw search transfer object into the
 * model result. The class holds no state beyond its string constants.
 */
package se.synenia.media.reader.api.jsonrpc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import se.synenia.media.reader.ads.model.InterstitialAd;
import se.synenia.media.reader.ads.model.TitleInterstitialAd;
import se.synenia.media.reader.api.PrenlyApi;
import se.synenia.media.reader.api.jsonrpc.archive.ArchiveSearchResultTO;
import se.synenia.media.reader.api.jsonrpc.archive.IssueCollectionResult;
import se.synenia.media.reader.api.jsonrpc.converters.SearchEntryConverter;
import se.synenia.media.reader.model.AdsData;
import se.synenia.media.reader.model.Article;
import se.synenia.media.reader.model.InterstitialDTO;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.model.IssueMetaData;
import se.synenia.media.reader.model.TemplateInfo;
import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.model.archive.ArchiveSearchResult;
import se.synenia.media.reader.net.ApiResponse;
import se.synenia.media.reader.net.SyneniaContentApi;
import se.synenia.media.reader.utils.ArrayUtils;
import se.synenia.prenlyapi.api.model.request.Duration;

/**
 * Implements PrenlyApi on top of the static SyneniaContentApi calls, wrapping each blocking call
 * in an Observable. Most methods subscribe on the io scheduler so the request never runs on the
 * caller's thread.
 */
public class PrenlyApiJsonRpc implements PrenlyApi {
    /**
     * Keys and the fixed interval value of the filter map that requestHistoricalIssues builds for
     * requestLatestIssues.
     */
    private static final String KEY_HISTORIC_COLLECTION = "historic_collection";
    private static final String INTERVAL_YEAR = "year";
    private static final String INTERVAL = "interval";
    private static final String AMOUNT = "amount";

    /**
     * Only the issue id is taken from the identifier, and the trailing false is passed unchanged
     * to requestArticleWithDocument.
     */
    public Observable<ApiResponse<List<Article>>> requestArticles(final IssueIdentifier issueIdentifier,
                                                                  final List<Integer> articleIds) {
        return SyneniaContentApi.toObservable(() ->
                SyneniaContentApi.requestArticleWithDocument(issueIdentifier.getIssueId(), articleIds, false)
        ).subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<ApiResponse<List<IssueInfo>>> requestCarouselIssues(final List<Integer> titleIds,
                                                                          final int amount,
                                                                          final int offset) {
        return SyneniaContentApi.toObservable(() ->
                SyneniaContentApi.requestCarouselIssues(titleIds, amount, offset)
        ).subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<ApiResponse<Issue>> requestFullIssue(final IssueIdentifier issueIdentifier) {
        return SyneniaContentApi.toObservable(() ->
                SyneniaContentApi.requestIssue(issueIdentifier, false)
        ).subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<ApiResponse<List<IssueInfo>>> requestHistoricalIssues(final int titleId,
            final List<Duration> durations, final int amount) {
        // Each Duration becomes one map holding the years of its offset under amount and the
        // constant year under interval. For example, offsets of 1 and 5 years give [{amount=1,
        // interval=year}, {amount=5, interval=year}] under historic_collection. An empty durations
        // list still sends the filter, with an empty collection.
        List<Map<String, Object>> historicCollection = new ArrayList<>();
        for (Duration duration : durations) {
            Map<String, Object> historicCollectionItem = new HashMap<>();
            historicCollectionItem.put(AMOUNT, duration.offset.getYears());
            historicCollectionItem.put(INTERVAL, INTERVAL_YEAR);
            historicCollection.add(historicCollectionItem);
        }
        Map<String, Object> filter = new HashMap<>();
        filter.put(KEY_HISTORIC_COLLECTION, historicCollection);
        // The same call that requestLatestIssues makes, but with this filter in place of null; the
        // issue-id list stays null.
        return SyneniaContentApi.toObservable(() ->
                SyneniaContentApi.requestLatestIssues(titleId, amount, filter, null)
        ).subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<ApiResponse<TitleInterstitialAd>> requestInterstitialAds(final int titleId) {
        // The map step reads only the response data, whatever its success state. onErrorReturn
        // then turns any error raised by the request or the mapping into an ApiResponse failure
        // item, so subscribers get no error signal.
        return SyneniaContentApi.toObservable(() ->
                SyneniaContentApi.requestAds(titleId)
        )
                .subscribeOn(Schedulers.io())
                .map(response -> {
                    // Missing data is treated as an empty interstitial list, so the result is
                    // still a success wrapping zero ads.
                    AdsData data = response.getData();
                    List<InterstitialDTO> dtos;
                    if (data != null) {
                        dtos = data.interstitials;
                    } else {
                        dtos = new ArrayList<>();
                    }
                    // Every ad is stamped with this method's titleId, and the same id wraps the
                    // whole list in TitleInterstitialAd.
                    List<InterstitialAd> interstitialAds = ArrayUtils.convert(dtos, dto ->
                            new InterstitialAd(dto.getId(), dto.getName(), dto.getPages(), titleId,
                                    dto.getScriptPortrait(), dto.getScriptLandscape()));
                    return ApiResponse.success(new TitleInterstitialAd(titleId, interstitialAds));
                })
                .onErrorReturn(ApiResponse::failure);
    }

    @Override
    public Observable<ApiResponse<IssueCollectionResult>> requestIssueCollection(final List<Integer> titleIds,
                                                                                 final int collectionId) {
        // Both trailing arguments to requestCollectionOfIssues are passed as null.
        return SyneniaContentApi.toObservable(() ->
                SyneniaContentApi.requestCollectionOfIssues(titleIds, collectionId, null, null)
        ).subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<ApiResponse<IssueMetaData>> requestIssueMetadata(final IssueIdentifier issueIdentifier) {
        return SyneniaContentApi.toObservable(() ->
                SyneniaContentApi.requestIssueMeta(issueIdentifier)
        ).subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<ApiResponse<List<IssueInfo>>> requestIssues(final int titleId, final List<Integer> issueIds) {
        // The amount equals the number of ids, so asking for ids 10, 11 and 12 requests 3 issues
        // limited to that list.
        return SyneniaContentApi.toObservable(() ->
                SyneniaContentApi.requestLatestIssues(titleId, issueIds.size(), null, issueIds)
        ).subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<ApiResponse<List<IssueInfo>>> requestLatestIssues(final int titleId, final int amount) {
        // Same underlying call as requestIssues and requestHistoricalIssues, here with neither a
        // filter nor an id list.
        return SyneniaContentApi.toObservable(() ->
                SyneniaContentApi.requestLatestIssues(titleId, amount, null, null)
        ).subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<ApiResponse<List<TemplateInfo>>> requestTemplateInfo(final IssueIdentifier issueIdentifier,
                                                                           final List<String> templateNames,
                                                                           final boolean includeData) {
        return SyneniaContentApi.toObservable(() ->
                SyneniaContentApi.requestTemplatesInfo(issueIdentifier, templateNames, includeData)
        ).subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<ApiResponse<List<Title>>> requestTitles(final SyneniaContentApi.TitlesRequestParams params) {
        // There is no subscribeOn here, so the blocking request runs on the subscribing thread.
        return SyneniaContentApi.toObservable(() -> SyneniaContentApi.requestTitles(params));
    }

    @Override
    public Observable<ApiResponse<ArchiveSearchResult>> searchArchiveItems(final List<Integer> titleIds,
                                                                           final String searchTerm,
                                                                           final int amount,
                                                                           final int offset,
                                                                           final LocalDate fromDate,
                                                                           final LocalDate toDate) {
        // A failed search keeps its error and drops any data; only a successful one is run through
        // SearchEntryConverter into an ArchiveSearchResult. Without subscribeOn, this also runs on
        // the subscribing thread.
        return SyneniaContentApi.toObservable(() -> {
            ApiResponse<ArchiveSearchResultTO> response = SyneniaContentApi.searchArchiveItems(
                    titleIds, searchTerm, amount, offset, fromDate, toDate);
            if (!response.indicatesSuccess()) {
                return ApiResponse.failure(response.error);
            } else {
                return ApiResponse.success(
                        SearchEntryConverter.convertSearchEntryResponse(response.data));
            }
        });
    }

}
