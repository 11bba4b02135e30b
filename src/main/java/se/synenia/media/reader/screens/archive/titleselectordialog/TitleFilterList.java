/*
 * Holds one snapshot of the dialog's state: per-title selection flags plus whether "All titles" is
 * on. Its queries derive id lists and fallbacks from the per-title flags and don't consult the
 * "all" flag.
 */
package se.synenia.media.reader.screens.archive.titleselectordialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class TitleFilterList {
	// titles that can be selected from
	private final List<TitleFilter> titles;
	// whether the "all titles" option is selected
	public boolean isAllSelected;

	public TitleFilterList(boolean allSelected, List<TitleFilter> titleFilters) {
		// An unmodifiable view: this class can't change the list, but the caller's list still
		// backs it.
		titles = Collections.unmodifiableList(titleFilters);
		isAllSelected = allSelected;
	}

	/**
	 * Returns the selected filters, or every filter when none is selected. Three titles with none
	 * selected yield all three.
	 */
	private static List<TitleFilter> filterSelectedTitles(List<TitleFilter> titleFilters) {
		List<TitleFilter> selectCanditates = new ArrayList<>();
		for (TitleFilter tf : titleFilters) {
			if (tf.isSelected) {
				selectCanditates.add(tf);
			}
		}
		// if no title is selected, choose all titles
		if (selectCanditates.isEmpty()) {
			selectCanditates.addAll(titleFilters);
		}
		return selectCanditates;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		TitleFilterList that = (TitleFilterList) o;
		// Compares the title lists element by element using TitleFilter.equals.
		return isAllSelected == that.isAllSelected && Objects.equals(titles, that.titles);
	}

	public List<Integer> getEnabledSearchableTitleIds() {
		List<Integer> selectedTitleIds = new ArrayList<>();
		for (TitleFilter filter : this.titles) {
			// Keeps titles that are both selected and user-searchable. The "all" flag plays no
			// part here.
			if (filter.isSelected && filter.title.isUserSearchable()) {
				selectedTitleIds.add(filter.title.getId());
			}
		}
		return selectedTitleIds;
	}

	public List<Integer> getEnabledTitleIds() {
		List<Integer> selectedTitleIds = new ArrayList<>();
		for (TitleFilter filter : this.titles) {
			if (filter.isSelected) {
				selectedTitleIds.add(filter.title.getId());
			}
		}
		return selectedTitleIds;
	}

	public List<TitleFilter> getEnabledTitles() {
		return filterSelectedTitles(this.titles);
	}

	public List<TitleFilter> getTitleFilters() {
		// Returns a mutable copy, so callers can edit it without touching this snapshot.
		return new ArrayList<>(this.titles);
	}

	public boolean hasSearchableTitles() {
		for (TitleFilter filter : this.titles) {
			if (filter.title.isUserSearchable()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(isAllSelected, titles);
	}

	public int titleCount() {
		return titles.size();
	}
}
