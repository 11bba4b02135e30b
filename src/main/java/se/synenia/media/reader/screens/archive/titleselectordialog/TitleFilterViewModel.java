/*
 * Keeps the dialog's selection in a BehaviorSubject that is seeded at construction from the
 * archive filter manager's stored titles. User actions read the current value, build a new
 * TitleFilterList and push it; the state is never changed in place. The fragment observes the
 * state and close streams on the main thread. applyFilters turns the current state into a map
 * keyed by title id text, hands it to the manager, and then signals close.
 */
package se.synenia.media.reader.screens.archive.titleselectordialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.synenia.media.reader.archivefiltermanager.ArchiveFilterManager;
import se.synenia.media.reader.archivefiltermanager.ArchiveFilterManagerImpl;
import se.synenia.media.reader.archivefiltermanager.ArchiveFilterTitles;
import se.synenia.media.reader.database.TitleCache;
import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.utils.TitleUtils;

import androidx.lifecycle.ViewModel;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;

public class TitleFilterViewModel extends ViewModel {

	private final ArchiveFilterManager archiveFilterManager = new ArchiveFilterManagerImpl();

	// title subject updates the filter pane
	private BehaviorSubject<TitleFilterList> titleFilterSubject = BehaviorSubject.create();
	/**
	 * Hidden so subscribers can't push values, and replays the latest state to each new
	 * subscriber.
	 */
	public Observable<TitleFilterList> titleFilter = titleFilterSubject.hide().observeOn(AndroidSchedulers.mainThread());

	// used to notify close event to the fragment
	private final PublishSubject<Object> closeSubject = PublishSubject.create();
	/**
	 * A PublishSubject keeps no value, so a close event sent while nobody is subscribed is lost.
	 */
	public Observable<Object> closeEventStream = closeSubject.hide().observeOn(AndroidSchedulers.mainThread());

	public TitleFilterViewModel() {
		super();
		setupTitlesFilter();
	}

	private List<TitleFilter> createTitleItems(Map<String, Boolean> titlesMap) {
		List<Title> allTitles = getTitles();
		List<TitleFilter> titleItems = new ArrayList<>();
		for (Title t : allTitles) {
			// Stored flags are keyed by the id as text. With stored {"5": false}, title 5 becomes
			// unselected and title 7, having no entry, becomes selected.
			Boolean enabled = titlesMap.get("" + t.getId());
			if (enabled != null) {
				titleItems.add(new TitleFilter(t, enabled));
			} else {
				// if there is no data, default to enabled
				titleItems.add(new TitleFilter(t, true));
			}
		}
		return titleItems;
	}

	private ArchiveFilterTitles getSelectedTitleFilters() {
		TitleFilterList titleFilterList = titleFilterSubject.getValue();
		if (titleFilterList == null) {
			// With no state yet, everything is stored as selected with no per-title flags.
			return ArchiveFilterTitles.allTitlesSelected(new HashMap<>());
		}

		List<TitleFilter> titleItems = titleFilterList.getTitleFilters();
		Map<String, Boolean> selectedTitlesMap = new HashMap<>();
		for (TitleFilter t : titleItems) {
			// Per-title flags are stored even in "all" mode, so the individual choices are kept
			// alongside the "all" flag.
			selectedTitlesMap.put("" + t.title.getId(), t.isSelected);
		}

		if (titleFilterList.isAllSelected) {
			return ArchiveFilterTitles.allTitlesSelected(selectedTitlesMap);
		} else {
			return ArchiveFilterTitles.someTitlesSelected(selectedTitlesMap);
		}
	}

	private List<Title> getTitles() {
		List<Title> archiveTitles = new ArrayList<>();
		for (Title t : TitleCache.getTitles().values()) {
			// keep only titles visible in the archive, without duplicates
			if (t.isVisibleInArchive() && !archiveTitles.contains(t)) {
				archiveTitles.add(t);
			}
		}

		TitleUtils.sortTitles(archiveTitles);

		return archiveTitles;
	}

	private static List<TitleFilter> mapEnabledStateAllTitles(List<TitleFilter> titleFilters, boolean enabled) {
		// Create TitleFilter objects with the value enabled
		List<TitleFilter> newList = new ArrayList<>();
		for (TitleFilter tf : titleFilters) {
			// TitleFilter is immutable, so each entry is rebuilt with the new flag.
			newList.add(new TitleFilter(tf.title, enabled));
		}
		return newList;
	}

	private void setupTitlesFilter() {
		ArchiveFilterTitles archiveFilterTitles = this.archiveFilterManager.getArchiveFilterTitles();

		titleFilterSubject.onNext(new TitleFilterList(
				archiveFilterTitles.isAllTitlesSelected(), createTitleItems(archiveFilterTitles.getArchiveFilterTitles())));
	}

	public void applyFilters() {
		this.archiveFilterManager.setArchiveFilterTitles(getSelectedTitleFilters());
		closeSubject.onNext(Boolean.TRUE);
	}

	public void filterAllTitles() {
		TitleFilterList titleItems = titleFilterSubject.getValue();
		if (titleItems == null) {
			return;
		}

		List<TitleFilter> titleStates = titleItems.getTitleFilters();
		// Clearing every individual flag means that checking a title later starts from an empty
		// selection.
		titleStates = mapEnabledStateAllTitles(new ArrayList<>(titleStates), false);

		titleFilterSubject.onNext(new TitleFilterList(true, titleStates));
	}

	public void setFilterTitle(int titleId, boolean enabled) {
		TitleFilterList titleList = titleFilterSubject.getValue();
		if (titleList == null) {
			return;
		}

		List<TitleFilter> titleStates = new ArrayList<>(titleList.getTitleFilters());
		boolean isAllEnabled = titleList.isAllSelected;

		// If "All Titles" is selected and an individual title is checked, that choice
		// overrides "All Titles": every title is deselected and only the clicked title
		// becomes selected. "All Titles" can be checked again to display all titles.
		if (isAllEnabled && enabled) {
			// Example: "all" is on, titles 1, 2 and 3 exist, and the user checks 2. Every flag is
			// cleared, "all" turns off, and below only title 2 becomes selected.
			titleStates = mapEnabledStateAllTitles(titleStates, false);
			isAllEnabled = false;
		}

		int index = -1;
		TitleFilter selectedTitle = null;

		for (int i = 0; i < titleStates.size(); ++i) {
			TitleFilter tf = titleStates.get(i);
			if (tf.title.getId() == titleId) {
				index = i;
				selectedTitle = tf;
				break;
			}
		}

		// An unknown id leaves the flags as they were, but a new state is still emitted.
		if (selectedTitle != null) {
			titleStates.set(index, new TitleFilter(selectedTitle.title, enabled));
		}
		// Unchecking the last selected title leaves no title selected and "all" off.
		// getEnabledTitles then falls back to all titles.
		titleFilterSubject.onNext(new TitleFilterList(isAllEnabled, titleStates));
	}
}
