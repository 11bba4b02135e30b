/*
 * Supplies the user title picker with its options and saves a chosen title. The constructor reads
 * the current selection once and maps every option list from the title manager to DisplayTitle
 * rows marked with that selection. titleClicked stores a new selection and reports the outcome
 * through one of two events: a close event on success, or an error message otherwise. Events go
 * through subjects hidden behind main-thread observables.
 */
package se.synenia.media.reader.screens.usertitlepicker;

import java.util.List;
import java.util.Objects;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.titlemanager.TitleManager;
import se.synenia.media.reader.titlemanager.TitleManagerImpl;
import se.synenia.media.reader.titlemanager.model.UserTitleSelection;
import se.synenia.media.reader.utils.ArrayUtils;
import se.synenia.media.reader.utils.AutoDisposeViewModel;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.CompletableSource;
import autodispose2.AutoDispose;
import io.reactivex.rxjava3.core.Observable;
import autodispose2.lifecycle.LifecycleScopes;
import io.reactivex.rxjava3.subjects.PublishSubject;

public class UserTitlePickerViewModel extends AutoDisposeViewModel {
    private PublishSubject<String> errorSubject = PublishSubject.create();
    public Observable<String> errorStream =
            errorSubject.hide().observeOn(AndroidSchedulers.mainThread());

    private PublishSubject<Object> closePageSubject = PublishSubject.create();
    public final Observable<Object> closePageEffect =
            closePageSubject.hide().observeOn(AndroidSchedulers.mainThread());

    public final Observable<List<DisplayTitle>> titlesFlow;

    private TitleManager titleManager =  TitleManagerImpl.getInstance();

    /**
     * The selection is read only here, so the isSelected flags follow the choice in place when the
     * view model was built, not later ones.
     */
    public UserTitlePickerViewModel() {
        UserTitleSelection titleSelection = titleManager.getUserTitle();
        // -1 stands for no selection; it matches no option unless a title has id -1.
        int selectedId = -1;
        if (titleSelection instanceof UserTitleSelection.SelectedTitle) {
            selectedId = ((UserTitleSelection.SelectedTitle) titleSelection).titleId;
        }

        // Lambdas can only capture effectively final locals, so the value is copied here.
        int finalSelectedId = selectedId;

        // For example, with title 7 selected and options 3 and 7, the list becomes (3, false) and
        // (7, true).
        titlesFlow =
                titleManager.observeUserPreferredTitleOptions()
                        .map(list -> ArrayUtils.convert(list, title -> new DisplayTitle(title, title.getId() == finalSelectedId)))
                        .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * A failed save leaves the sheet open and pushes the request-failed text from application
     * resources for the screen to show.
     */
    public void titleClicked(DisplayTitle title) {
        titleManager.setUserTitle(new UserTitleSelection.SelectedTitle(title.id))
                .to(AutoDispose.autoDisposable(this))
                .subscribe(v -> {
                    if (v.indicatesSuccess()) {
                        closePageSubject.onNext(true);
                    } else {
                        errorSubject.onNext(SyneniaReaderApplication.getContext().getString(R.string.toastmsg_request_failed));
                    }
                });
    }

    @Override
    public CompletableSource requestScope() {
        return LifecycleScopes.resolveScopeFromLifecycle(this);
    }

    /**
     * One row of the picker: id, name and whether it was the selection at load time. equals and
     * hashCode compare all three fields.
     */
    public static class DisplayTitle {
        public final int id;
        public final String name;
        public final boolean isSelected;

        public DisplayTitle(int id, String name, boolean isSelected) {
            this.id = id;
            this.name = name;
            this.isSelected = isSelected;
        }

        public DisplayTitle(Title title, boolean isSelected) {
            this.id = title.getId();
            this.name = title.getName();
            this.isSelected = isSelected;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DisplayTitle that = (DisplayTitle) o;
            return id == that.id && isSelected == that.isSelected && Objects.equals(name, that.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, name, isSelected);
        }
    }
}
