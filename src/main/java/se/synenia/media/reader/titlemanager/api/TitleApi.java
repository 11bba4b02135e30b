/*
 * Declares the single call that requests the title list for a user's title selection, delivered as
 * an Observable of an ApiResponse.
 */
package se.synenia.media.reader.titlemanager.api;

import java.util.List;

import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.net.ApiResponse;
import se.synenia.media.reader.titlemanager.model.UserTitleSelection;

import io.reactivex.rxjava3.core.Observable;

public interface TitleApi {
    public Observable<ApiResponse<List<Title>>> requestTitlesObservable(UserTitleSelection selection);
}
