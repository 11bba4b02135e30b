/*
 * Requests titles through the static SyneniaContentApi calls. A lambda builds the parameters and
 * sends the request, and SyneniaContentApi.toObservable wraps that lambda into the returned
 * Observable.
 */
package se.synenia.media.reader.titlemanager.api;

import java.util.List;

import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.net.ApiResponse;
import se.synenia.media.reader.net.SyneniaContentApi;
import se.synenia.media.reader.titlemanager.model.UserTitleSelection;

import io.reactivex.rxjava3.core.Observable;

public class TitleApiJsonRpc implements TitleApi {
    @Override
    public Observable<ApiResponse<List<Title>>> requestTitlesObservable(final UserTitleSelection selection) {
        return SyneniaContentApi.toObservable(() -> {
            SyneniaContentApi.TitlesRequestParams.Builder builder = new SyneniaContentApi.TitlesRequestParams.Builder();
            // Only a SelectedTitle adds a preferred title id; a null or NotSelected selection
            // requests default parameters. The parameter is final so the lambda can capture it.
            if (selection instanceof UserTitleSelection.SelectedTitle) {
                builder.setPreferredTitleId(((UserTitleSelection.SelectedTitle) selection).titleId);
            }
            return SyneniaContentApi.requestTitles(builder.build());
        });
    }
}
