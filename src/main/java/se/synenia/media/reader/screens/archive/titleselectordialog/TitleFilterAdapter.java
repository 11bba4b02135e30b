/*
 * Adapts a flat list of rows for the title filter dialog: checkbox rows for titles, plus strong
 * and plain separators. getItemViewType maps each row's class to a type constant,
 * onCreateViewHolder inflates the layout for that type, and onBindViewHolder fills in only
 * checkbox rows. setItems replaces the rows without notifying, so the caller must trigger a
 * redraw.
 */
package se.synenia.media.reader.screens.archive.titleselectordialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import se.synenia.media.reader.R;

public class TitleFilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public interface CheckChangeListener {
		void onCheckChanged(boolean checked);
	}

	public interface TitleFilterItem {
	}

	/**
	 * Source-only annotation that marks the int parameters and returns holding one of these row
	 * type constants.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface ViewHolderType {
		int TITLE = 1;
		int STRONG_SEPARATOR = 2;
		int SEPARATOR = 3;
	}

	public static class SeparatorItem implements TitleFilterItem {
	}

	public static class StrongSeparatorItem implements TitleFilterItem {
	}

	public static class TitleItem implements TitleFilterItem {
		/**
		 * The title id, or 0 for the "All titles" row.
		 */
		public final int key;
		public final String title;
		/**
		 * Whether the checkbox is shown checked.
		 */
		public final boolean value;
		public final boolean enabled;
		public final boolean isSearchable;
		public final CheckChangeListener listener;

		/**
		 * Delegates with enabled set to true.
		 */
		public TitleItem(int key, String title, boolean value, boolean isSearchable, CheckChangeListener listener) {
			// Constructor for titles that can always be selected
			this(key, title, value, isSearchable, true, listener);
		}

		public TitleItem(int key, String title, boolean value, boolean isSearchable, boolean enabled, CheckChangeListener listener) {
			// Constructor for titles that can be disabled
			this.title = title;
			this.value = value;
			this.enabled = enabled;
			this.listener = listener;
			this.isSearchable = isSearchable;
			this.key = key;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			TitleItem titleItem = (TitleItem) o;
			// Includes the listener reference, so two items with equal data but different listener
			// objects are not equal.
			return key == titleItem.key
					&& Objects.equals(title, titleItem.title)
					&& Objects.equals(value, titleItem.value)
					&& Objects.equals(isSearchable, titleItem.isSearchable)
					&& Objects.equals(enabled, titleItem.enabled)
					&& Objects.equals(listener, titleItem.listener);
		}

		@Override
		public int hashCode() {
			return Objects.hash(key, title, value, enabled, isSearchable, listener);
		}
	}

	public static class FilterViewHolder extends RecyclerView.ViewHolder {
		private CheckBox checkBoxView;
		private ImageView iconView;

		public FilterViewHolder(View itemView) {
			super(itemView);

			checkBoxView = itemView.findViewById(R.id.item_check_box);
			iconView = itemView.findViewById(R.id.item_icon);
		}

		/**
		 * Views are recycled, so the previous row's listener is detached first. Otherwise
		 * setChecked below would report this row's state to the previous row's callback.
		 */
		public void bind(TitleItem titleItem) {
			// Remove listener to not trigger it programmatically
			checkBoxView.setOnCheckedChangeListener(null);

			checkBoxView.setText(titleItem.title);
			checkBoxView.setChecked(titleItem.value);
			checkBoxView.setEnabled(titleItem.enabled);
			checkBoxView.setOnCheckedChangeListener((cb, c) -> {
				titleItem.listener.onCheckChanged(c);
			});

			// These rows never show an icon, so it is hidden on every bind.
			iconView.setVisibility(View.GONE);

		}
	}

	public static class SeparatorViewHolder extends RecyclerView.ViewHolder {
		public SeparatorViewHolder(View itemView) {
			super(itemView);
		}
	}

	private List<TitleFilterItem> items = new ArrayList<>();

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		TitleFilterItem item = items.get(position);
		// The cast holds because FilterViewHolder is created only for the TITLE type, which is
		// returned only for TitleItem. Separators have nothing to bind.
		if (holder instanceof FilterViewHolder) {
			((FilterViewHolder) holder).bind((TitleItem) item);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, @ViewHolderType int viewType) {
		View view;
		Context context = parent.getContext();

		switch (viewType) {
			case ViewHolderType.TITLE:
				view = LayoutInflater.from(context).inflate(R.layout.listitem_checkbox, parent, false);
				return new FilterViewHolder(view);
			case ViewHolderType.STRONG_SEPARATOR:
				view = LayoutInflater.from(context).inflate(R.layout.listitem_strong_separator, parent, false);
				return new SeparatorViewHolder(view);
			case ViewHolderType.SEPARATOR:
			// Unknown type values are drawn as a plain separator.
			default:
				view = LayoutInflater.from(context).inflate(R.layout.listitem_separator, parent, false);
				return new SeparatorViewHolder(view);
		}
	}

	@Override
	public @ViewHolderType int getItemViewType(int position) {
		TitleFilterItem titleFilterItem = items.get(position);
		if (titleFilterItem instanceof TitleItem) {
			return ViewHolderType.TITLE;
		} else if (titleFilterItem instanceof StrongSeparatorItem) {
			return ViewHolderType.STRONG_SEPARATOR;
		} else if (titleFilterItem instanceof SeparatorItem) {
			return ViewHolderType.SEPARATOR;
		} else {
			// Unrecognised item classes also render as a plain separator instead of failing.
			return ViewHolderType.SEPARATOR;
		}
	}

	/**
	 * Keeps the caller's list itself, not a copy, and does not notify the RecyclerView.
	 */
	public void setItems(List<TitleFilterItem> items) {
		this.items = items;
	}
}
