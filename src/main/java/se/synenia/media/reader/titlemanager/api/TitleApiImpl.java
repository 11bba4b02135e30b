/*
 * Builds title request parameters from the user's selection and passes them to the injected
 * PrenlyApi client, returning that client's Observable unchanged.
 */
package se.synenia.media.reader.titlemanager.api;

import java.util.List;

import se.synenia.media.reader.api.PrenlyApi;
import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.net.ApiResponse;
import se.synenia.media.reader.net.SyneniaContentApi;
import se.synenia.media.reader.titlemanager.model.UserTitleSelection;

import io.reactivex.rxjava3.core.Observable;

public class TitleApiImpl implements TitleApi {
    private final PrenlyApi api;

    public TitleApiImpl(PrenlyApi api) {
        this.api = api;
    }

    @Override
    public Observable<ApiResponse<List<Title>>> requestTitlesObservable(UserTitleSelection selection) {
        SyneniaContentApi.TitlesRequestParams.Builder builder = new SyneniaContentApi.TitlesRequestParams.Builder();
        // Only a SelectedTitle sets a preferred title id. NotSelected, any other subtype or null
        // (instanceof is false for null) sends default parameters.
        if (selection instanceof UserTitleSelection.SelectedTitle) {
            builder.setPreferredTitleId(((UserTitleSelection.SelectedTitle) selection).titleId);
        }
        return api.requestTitles(builder.build());
    }
}
