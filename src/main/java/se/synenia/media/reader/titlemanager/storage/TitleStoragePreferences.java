/*
 * Keeps the user's chosen title in a private SharedPreferences file as a single int, wrapped in an
 * RxPreferences Preference so it can be read, written and observed. The value -1 stands for no
 * selection: both reads and the observed stream map it to NotSelected, and any other value to a
 * SelectedTitle with that id. Saving the title list goes straight to StorageUtils and does not
 * touch these preferences.
 */
package se.synenia.media.reader.titlemanager.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.List;

import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.titlemanager.model.UserTitleSelection;
import se.synenia.media.reader.utils.StorageUtils;
import se.synenia.media.reader.utils.rxpreferences.Preference;
import se.synenia.media.reader.utils.rxpreferences.RxPreferences;

import io.reactivex.rxjava3.core.Observable;

public class TitleStoragePreferences implements TitleStorage {
    private final SharedPreferences preferences;
    private Preference<Integer> userTitlePref;

    private static final String PREFERENCES_NAME = "TitleStorage";
    private static final String KEY_USER_SELECTED_TITLE = "UserSelectedTitle";

    public TitleStoragePreferences(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // -1 is the default when nothing is stored under the key, so an untouched store reads as
        // NotSelected.
        userTitlePref = new RxPreferences(preferences).getInt(KEY_USER_SELECTED_TITLE, -1);
    }

    private UserTitleSelection convertValueToUserTitleSelection(int value) {
        if (value == -1) {
            return new UserTitleSelection.NotSelected();
        } else {
            return new UserTitleSelection.SelectedTitle(value);
        }
    }

    @Override
    public UserTitleSelection getUserTitle() {
        return convertValueToUserTitleSelection(userTitlePref.getValue());
    }

    @Override
    public Observable<UserTitleSelection> observeUserTitle() {
        // Each emitted int goes through the same mapping as getUserTitle, so subscribers receive
        // selection objects rather than the raw -1.
        return userTitlePref.asObservable().map(value -> convertValueToUserTitleSelection((int) value));
    }

    @Override
    public void setUserTitle(UserTitleSelection title) {
        if (title instanceof UserTitleSelection.NotSelected) {
            userTitlePref.setValue(null);
        } else if (title instanceof UserTitleSelection.SelectedTitle) {
            userTitlePref.setValue(((UserTitleSelection.SelectedTitle) title).titleId);
        }
    }

    @Override
    public void saveTitleList(List<Title> titles) throws IOException {
        StorageUtils.saveTitleList(titles);
    }
}
