/*
 * Declares the title service: Observables that fetch titles or change the user's title choice and
 * return the API response, plus long-lived streams of the titles, the user-preferable subset, the
 * current choice and whether any title can be chosen.
 */
package se.synenia.media.reader.titlemanager;

import java.util.List;

import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.net.ApiResponse;
import se.synenia.media.reader.titlemanager.model.UserTitleSelection;

import io.reactivex.rxjava3.core.Observable;

/**
 * Title list and user title choice, exposed as Observable streams.
 */
public interface TitleManager
{

    void clearData();

    UserTitleSelection getUserTitle();

    Observable<ApiResponse<List<Title>>> setUserTitle(UserTitleSelection userTitle);

    Observable<ApiResponse<List<Title>>> loadTitles();

    Observable<UserTitleSelection> observeUserTitle();

    Observable<List<Title>> observeTitles();

    Observable<List<Title>> observeUserPreferredTitleOptions();

    Observable<Boolean> supportsUserSelectedTitle();
}
