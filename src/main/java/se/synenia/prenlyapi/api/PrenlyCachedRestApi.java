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

import unnamed.GetRequest;
import unnamed.Call;
import unnamed.Path;
import unnamed.Query;

/**
 * Read endpoints grouped apart from PrenlyRestApi; each method only describes a GET request, with
 * path and query parts filled from its arguments.
 */
public interface PrenlyCachedRestApi {

  /**
   * Fetches the listed issue ids of one title; the ids go out as one comma-separated query value.
   */
  @GetRequest("titles/{titleId}/issues")
  Call<IssueListTO> getIssuesLatest(@Path("titleId") int titleId,
                                            @Query("issue_ids") CommaSeparatedList<Integer> issueIds);

  /**
   * howMany is sent as the limit query parameter.
   */
  @GetRequest("titles/{titleId}/issues/latest")
  Call<IssueListTO> getLatestIssues(@Path("titleId") int titleId, @Query("limit") int howMany);

  /**
   * limit and offset page through the results; the dates are sent as the caller formats them.
   */
  @GetRequest("issues/search")
  Call<ArchiveSearchResultTO> getSearchIssues(@Query("title_ids") CommaSeparatedList<Integer> titleIds,
                                    @Query("search_text") String searchText,
                                    @Query("from_date") String fromDate,
                                    @Query("to_date") String toDate, @Query("limit") int limit,
                                    @Query("offset") int offset);

  /**
   * Sends number_of_days and start_day so the server picks the range of days for the given titles.
   */
  @GetRequest("issues/carousel")
  Call<IssueListTO> getCarouselIssues(@Query("title_ids") CommaSeparatedList<Integer> titleIds,
                                      @Query("number_of_days") int numberOfDays,
                                      @Query("start_day") int startDay);

  @GetRequest("issues/collection")
  Call<IssueListTO> getIssueCollection(@Query("title_ids") CommaSeparatedList<Integer> titleIds,
                                       @Query("limit") int limit);

  @GetRequest("issues/{issueId}/meta")
  Call<IssueMetaDataResponseTO> getIssueMeta(@Path("issueId") int issueId);

  @GetRequest("issues/{issueId}/articles")
  Call<GetArticleTO> getArticles(@Path("issueId") int issueId);

  @GetRequest("titles")
  Call<AvailableTitlesListResponseTO> getTitles(@Query("user_preferred_title_id") Integer userPreferredTitleId);

  /**
   * Template names are joined into one comma-separated query value.
   */
  @GetRequest("titles/{titleId}/templates")
  Call<TemplateResponseTO> getTemplate(@Path("titleId") int titleId, @Query("template_names") CommaSeparatedList<String> templateNames);

  @GetRequest("titles/{titleId}/interstitial-ads")
  Call<InterstitialAdsResponseTO> getAllActiveAds(@Path("titleId") int titleId);

  /**
   * Each Duration becomes one entry in the comma-separated duration_offsets value.
   */
  @GetRequest("titles/{titleId}/issues/backflashes")
  Call<IssueListTO> getHistoricalIssues(@Path("titleId") int titleId, @Query("duration_offsets") CommaSeparatedList<Duration> offsets);
}
