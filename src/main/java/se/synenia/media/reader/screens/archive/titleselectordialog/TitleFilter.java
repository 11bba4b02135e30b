/*
 * Pairs a title with its selected flag as one immutable entry of the filter state. Equality
 * compares the flag and the title's id, archive visibility and searchability, not the title object
 * itself.
 */
package se.synenia.media.reader.screens.archive.titleselectordialog;

import java.util.Objects;

import se.synenia.media.reader.model.Title;

public class TitleFilter {
	//selected
	public final boolean isSelected;
	//object representing the title
	public final Title title;

	public TitleFilter(Title title, boolean isSelected) {
		this.isSelected = isSelected;
		this.title = title;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		TitleFilter that = (TitleFilter) o;
		return isSelected == that.isSelected
				&& title.getId() == that.title.getId()
				&& title.isVisibleInArchive() == that.title.isVisibleInArchive()
				&& title.isUserSearchable() == that.title.isUserSearchable();
	}

	@Override
	public int hashCode() {
		// Hashes the title object itself instead of the fields that equals compares.
		return Objects.hash(isSelected, title);
	}
}
