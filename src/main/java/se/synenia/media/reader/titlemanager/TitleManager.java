package se.synenia.media.reader.titlemanager;

import java.util.List;

import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.net.ApiResponse;
import se.synenia.media.reader.titlemanager.model.UserTitleSelection;

import unnamed.ng0;

/**
 * Title list and user title choice, exposed as ng0 streams.
 */
public interface TitleManager
{

    void clearData();

    UserTitleSelection getUserTitle();

    /**
     * Saves the selection and refreshes titles through the API.
     */
    ng0<ApiResponse<List<Title>>> setUserTitle(UserTitleSelection userTitle);

    ng0<ApiResponse<List<Title>>> loadTitles();

    ng0<UserTitleSelection> observeUserTitle();

    ng0<List<Title>> observeTitles();

    ng0<List<Title>> observeUserPreferredTitleOptions();

    ng0<Boolean> supportsUserSelectedTitle();
}
