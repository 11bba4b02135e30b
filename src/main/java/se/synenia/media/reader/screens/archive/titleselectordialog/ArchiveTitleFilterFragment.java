/*
 * Shows the archive's titles as a bottom sheet of checkboxes, headed by an "All titles" row, and
 * lets the user change which titles are selected. onCreate reads the filter mode argument and gets
 * the view model. onResume subscribes to two view model streams. Each state emission is flattened
 * into adapter rows, and each checkbox click is sent back to the view model, which then emits a
 * new state. On dismissal the view model stores the selection and emits a close event. The close
 * subscriber notifies the listener and then calls dismiss().
 */
package se.synenia.media.reader.screens.archive.titleselectordialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.synenia.media.reader.R;
import se.synenia.media.reader.fragment.RxBottomSheetDialogFragment;
import se.synenia.media.reader.model.Title;

import androidx.lifecycle.ViewModelProvider;
import autodispose2.AutoDispose;

public class ArchiveTitleFilterFragment extends RxBottomSheetDialogFragment {

	public static final int MODE_ALL = 1;
	public static final int MODE_SEARCH = 2;
	public static final String ARG_FILTER_MODE = "filtermode";

	public interface TitlesSelectListener {
		void onTitlesSelected();
	}

	private TitleFilterViewModel viewModel;
	private final TitleFilterAdapter filterTitleAdapter = new TitleFilterAdapter();
	private boolean filterSearch = false;

	private TitlesSelectListener listener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getActivity() == null) {
			return;
		}

		// Any mode other than MODE_SEARCH, including a missing argument, falls through to the
		// all-titles behaviour.
		int mode = getArguments().getInt(ARG_FILTER_MODE, MODE_ALL);
		switch (mode) {
			case MODE_SEARCH:
				filterSearch = true;
				break;
			case MODE_ALL:
			default:
				filterSearch = false;
				break;
		}

		// Scoped to this fragment, so the selection survives configuration changes while the
		// dialog exists.
		viewModel = new ViewModelProvider(this).get(TitleFilterViewModel.class);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_filter_archive_titles, container, false);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Selecting a title does not store anything by itself; the stored filter changes only
		// here.
		viewModel.applyFilters();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The view model's state subject replays its latest value, so resubscribing on every
		// resume redraws the current selection at once.
		viewModel.titleFilter.to(AutoDispose.autoDisposable(scope))
				.subscribe((tf) -> updateList(tf));

		viewModel.closeEventStream.to(AutoDispose.autoDisposable(scope))
				.subscribe((unused) -> {
					if (listener != null) {
						listener.onTitlesSelected();
					}
					dismiss();
				});
	}

	@Override
	public void onStart() {
		super.onStart();

		if (getDialog() != null && getDialog().getWindow() != null) {
			// Makes the sheet full width while its height follows the list.
			getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		RecyclerView recyclerView = view.findViewById(R.id.filter_list);
		recyclerView.setAdapter(filterTitleAdapter);
	}

	public void setTitlesSelectListener(TitlesSelectListener listener) {
		this.listener = listener;
	}

	private void updateList(TitleFilterList titleFilterList) {
		List<TitleFilterAdapter.TitleFilterItem> generatedList = createFilterItems(titleFilterList);
		filterTitleAdapter.setItems(generatedList);
		// The whole list is replaced on every emission, so a full rebind is used rather than
		// item-level change notifications.
		filterTitleAdapter.notifyDataSetChanged();
	}

	private List<TitleFilterAdapter.TitleFilterItem> createFilterItems(TitleFilterList titleList) {
		Context context = getContext();
		if (context == null) {
			// Without a context the row labels can't be resolved, so nothing is shown.
			return Collections.emptyList();
		}

		List<TitleFilterAdapter.TitleFilterItem> list = new ArrayList<>();

		boolean isAllSelected = titleList.isAllSelected;
		// Key 0 marks the "All titles" row. It is disabled while checked, so the user leaves "all"
		// mode by checking a single title, not by unchecking this row.
		list.add(new TitleFilterAdapter.TitleItem(0, context.getString(R.string.all_titles), isAllSelected,
				false, !isAllSelected, (v) -> allTitlesSelected(v)));
		list.add(new TitleFilterAdapter.StrongSeparatorItem());

		for (TitleFilter f : titleList.getTitleFilters()) {
			// In "all" mode every title row shows unchecked, whatever its stored flag.
			boolean value = !isAllSelected && f.isSelected;
			boolean isEnabled = true;
			if (filterSearch) {
				// In search mode, titles that aren't user-searchable stay listed but can't be
				// toggled.
				isEnabled = f.title.isUserSearchable();
			}
			list.add(new TitleFilterAdapter.TitleItem(f.title.getId(), f.title.getName(), value,
					f.title.isUserSearchable(), isEnabled, (v) -> titleClicked(f.title, v)));
			// Two titles give six rows: all, strong separator, title, separator, title, separator.
			list.add(new TitleFilterAdapter.SeparatorItem());
		}

		return list;
	}

	private void allTitlesSelected(boolean checked) {
		// The flag is ignored because the row can only be clicked while it is unchecked, so a
		// click always means checking it.
		viewModel.filterAllTitles();
	}

	private void titleClicked(Title title, boolean checked) {
		viewModel.setFilterTitle(title.getId(), checked);
	}
}
