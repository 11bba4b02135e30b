/*
 * Declares Retrofit GET endpoints for titles, issues, articles, templates, ads and search, and
 * each one returns an RxJava Observable of the parsed response object. Paths are relative to the
 * base URL the Retrofit instance is built with. The {titleId} and {issueId} placeholders are
 * filled from the matching @Path arguments, and CommaSeparatedList and Duration arguments become
 * query strings through Retrofit's string conversion.
 */
package se.synenia.prenlyapi.api;

import se.synenia.prenlyapi.api.model.ArchiveSearchResultTO;
import se.synenia.prenlyapi.api.model.AvailableTitlesListResponseTO;
import se.synenia.prenlyapi.api.model.GetArticleTO;
import se.synenia.prenlyapi.api.model.InterstitialAdsResponseTO;
import se.synenia.prenlyapi.api.model.IssueListTO;
import se.synenia.prenlyapi.api.model.IssueMetaDataResponseTO;
import se.synenia.prenlyapi.api.model.TemplateResponseTO;
import se.synenia.prenlyapi.api.model.request.CommaSeparatedList;
import se.synenia.prenlyapi.api.model.request.Duration;

import retrofit2.http.GET;
import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface PrenlyCachedRestApi {

  /**
   * Asks the issues endpoint of one title for the issues whose ids are listed in issue_ids.
   */
  @GET("titles/{titleId}/issues")
  Observable<IssueListTO> getIssuesLatest(@Path("titleId") int titleId,
                                            @Query("issue_ids") CommaSeparatedList<Integer> issueIds);

  @GET("titles/{titleId}/issues/latest")
  Observable<IssueListTO> getLatestIssues(@Path("titleId") int titleId, @Query("limit") int howMany);

  /**
   * Retrofit leaves null String arguments out of the URL, while limit and offset are int, so they
   * are always sent.
   */
  @GET("issues/search")
  Observable<ArchiveSearchResultTO> getSearchIssues(@Query("title_ids") CommaSeparatedList<Integer> titleIds,
                                    @Query("search_text") String searchText,
                                    @Query("from_date") String fromDate,
                                    @Query("to_date") String toDate, @Query("limit") int limit,
                                    @Query("offset") int offset);

  @GET("issues/carousel")
  Observable<IssueListTO> getCarouselIssues(@Query("title_ids") CommaSeparatedList<Integer> titleIds,
                                      @Query("number_of_days") int numberOfDays,
                                      @Query("start_day") int startDay);

  @GET("issues/collection")
  Observable<IssueListTO> getIssueCollection(@Query("title_ids") CommaSeparatedList<Integer> titleIds,
                                       @Query("limit") int limit);

  @GET("issues/{issueId}/meta")
  Observable<IssueMetaDataResponseTO> getIssueMeta(@Path("issueId") int issueId);

  @GET("issues/{issueId}/articles")
  Observable<GetArticleTO> getArticles(@Path("issueId") int issueId);

  /**
   * The parameter is an Integer so a caller can pass null, and in that case Retrofit omits
   * user_preferred_title_id from the query.
   */
  @GET("titles")
  Observable<AvailableTitlesListResponseTO> getTitles(@Query("user_preferred_title_id") Integer userPreferredTitleId);

  @GET("titles/{titleId}/templates")
  Observable<TemplateResponseTO> getTemplate(@Path("titleId") int titleId, @Query("template_names") CommaSeparatedList<String> templateNames);

  @GET("titles/{titleId}/interstitial-ads")
  Observable<InterstitialAdsResponseTO> getAllActiveAds(@Path("titleId") int titleId);

  /**
   * Each Duration in offsets becomes one element of the duration_offsets query value.
   */
  @GET("titles/{titleId}/issues/backflashes")
  Observable<IssueListTO> getHistoricalIssues(@Path("titleId") int titleId, @Query("duration_offsets") CommaSeparatedList<Duration> offsets);
}
