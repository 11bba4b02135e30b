package se.synenia.media.reader.titlemanager.storage;

import java.io.IOException;
import java.util.List;

import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.titlemanager.model.UserTitleSelection;

import io.reactivex.rxjava3.core.Observable;

/**
 * Stores the fetched title list and the user's own title selection, which are kept separately.
 */
public interface TitleStorage {
    void saveTitleList(List<Title> titles) throws IOException;

    /**
     * Replaces any earlier selection; observers of observeUserTitle see the new value.
     */
    void setUserTitle(UserTitleSelection title);

    UserTitleSelection getUserTitle();

    /**
     * Observe the current user selected title
     *
     * @return Observable of the user's title selection.
     * This observable will only return the selected title, it will not follow the title list.
     */
    Observable<UserTitleSelection> observeUserTitle();
}
