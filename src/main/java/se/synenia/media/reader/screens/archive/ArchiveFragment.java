/*
 * Shows the archive screen: a search box, a horizontal row of filter chips and a staggered grid of
 * archive items that asks for more pages as the user scrolls. User actions go to ArchiveViewModel,
 * and the screen redraws from the view model's streams of filters, search results, dialog requests
 * and login prompts. All of these are subscribed in onStart and tied to the fragment's scope
 * through AutoDispose. Both view models come from the hosting StartPageActivity, so they are
 * scoped to that activity. Date and title dialogs are child fragments, found again by tag after
 * recreation so their listeners can be rewired.
 */
package se.synenia.media.reader.screens.archive;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.StartPageActivity;
import se.synenia.media.reader.archivefiltermanager.DisplayDate;
import se.synenia.media.reader.event.net.InternetRestoredEvent;
import se.synenia.media.reader.fragment.BaseFragment;
import se.synenia.media.reader.screens.archive.adapter.GridItemWithPadding;
import se.synenia.media.reader.screens.archive.adapter.SearchArchiveAdapter;
import se.synenia.media.reader.screens.archive.adapter.items.ArchiveAdapterItem;
import se.synenia.media.reader.screens.archive.datepickerdialog.DatePickerBottomDialog;
import se.synenia.media.reader.screens.archive.filteradapter.FilterAdapter;
import se.synenia.media.reader.screens.archive.models.Filters;
import se.synenia.media.reader.screens.archive.titleselectordialog.ArchiveTitleFilterFragment;
import se.synenia.media.reader.screens.startpage.StartPageViewModel;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.utils.ColorUtils;
import se.synenia.media.reader.utils.DateUtils;
import se.synenia.media.reader.utils.ErrorDialogBuilder;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.SnackBarHelper;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.ViewModelProvider;
import autodispose2.AutoDispose;
import com.jakewharton.rxbinding4.view.RxView;
import com.jakewharton.rxbinding4.widget.RxTextView;

public class ArchiveFragment extends BaseFragment {
    private static final String TAG = ArchiveFragment.class.getSimpleName();

    private static final String DIALOG_TAG_TO_DATE = "archive_to_date";
    private static final String DIALOG_TAG_FROM_DATE = "archive_from_date";
    private static final String DIALOG_TAG_TITLES = "archive_titles";

    /**
     * Ids attached to each chip in updateFilters and mapped back to a view-model action in
     * filterItemClicked.
     */
    private static final int FILTER_ID_TITLES = 1;
    private static final int FILTER_ID_FROM_DATE = 2;
    private static final int FILTER_ID_TO_DATE = 3;
    private static final int FILTER_ID_CLEAR = 4;

    /**
     * Set in onAttach only when the host is a StartPageActivity, and cleared in onDetach.
     */
    private StartPageActivity activity = null;

    private SearchArchiveAdapter archiveAdapter = null;
    private FilterAdapter filterAdapter = null;
    private EditText searchView;
    private ArchiveViewModel viewModel;
    private StartPageViewModel startPageViewModel;
    private RecyclerView archiveList = null;
    private View topBar = null;
    private View searchHolder = null;
    private AppBarLayout appBar = null;
    private View clearSearchTextButton = null;
    private StaggeredGridLayoutManager layoutManager;
    /**
     * Both flags are refreshed from every search result; the scroll listener only requests a page
     * while both are false.
     */
    private boolean isFinished = false;
    private boolean isOccupied = false;
    /**
     * A new page is requested once the last visible position is within this many items of the end
     * of the list.
     */
    private static final int VISIBLE_THRESHOLD = 10;

    public static ArchiveFragment newInstance() {
        return new ArchiveFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onCreate needs this activity to obtain the view models, so a host of any other type gets
        // none.
        if (context instanceof StartPageActivity) {
            this.activity = (StartPageActivity) context;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the column count for the new screen width; skipped until onViewCreated has
        // created the list and the layout manager.
        if (archiveList != null && layoutManager != null) {
            layoutManager.setSpanCount(getSpancount());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activity == null) {
            return;
        }

        startPageViewModel = new ViewModelProvider(activity).get(StartPageViewModel.class);
        viewModel = new ViewModelProvider(activity).get(ArchiveViewModel.class);

        archiveAdapter = new SearchArchiveAdapter();
        // Lets RecyclerView match items by id across setItems calls, which requires the adapter to
        // return a unique id for each item.
        archiveAdapter.setHasStableIds(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_archive, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    /**
     * Resets the stored status filter to ALL when connectivity returns; it only writes Preferences
     * and does not reload the list here.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(InternetRestoredEvent event) {
        //go back to all
        Preferences.setArchiveFilterSelected(Preferences.StatusFilter.ALL);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tells the view model the page is shown and expands the app bar, so the search field and
        // filters are visible again.
        viewModel.pageLoaded();
        appBar.setExpanded(true);
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    public void onStart() {
        super.onStart();
        // Runs after onViewCreated, so the views and filterAdapter used below already exist; each
        // subscription is bound to scope through AutoDispose.
        viewModel.showSearchStream.to(AutoDispose.autoDisposable(scope)).subscribe(this::showSearchView);

        RxTextView.textChanges(searchView)
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(it -> {
                    if (it.toString().isEmpty()) {
                        // INVISIBLE keeps the button's space in the layout while the field is
                        // empty.
                        clearSearchTextButton.setVisibility(View.INVISIBLE);
                    } else {
                        clearSearchTextButton.setVisibility(View.VISIBLE);
                    }
                });

        RxView.clicks(clearSearchTextButton)
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(click -> {
                    // Clearing the text also reruns the search, this time with an empty query.
                    searchView.setText("");
                    performSearch(searchView);
                });

        RxTextView.editorActionEvents(searchView)
                .filter(event -> {
                    int action = event.getActionId();
                    KeyEvent keyEvent = event.getKeyEvent();
                    // Accepts a hardware Enter key on key down only, so the release of the same
                    // press does not start a second search. It also accepts the soft keyboard's
                    // Search or Done action.
                    return (keyEvent != null
                            && keyEvent.getAction() == KeyEvent.ACTION_DOWN
                            && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                            || action == EditorInfo.IME_ACTION_SEARCH
                            || action == EditorInfo.IME_ACTION_DONE;
                })
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(event -> performSearch(event.getView()));

        viewModel.filters.to(AutoDispose.autoDisposable(scope)).subscribe(this::updateFilters);

        viewModel.openTitleSelectorStream
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(action -> openTitlesPicker(action.showOnlySearchableItems));

        viewModel.showLoginMessageEventStream
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(first -> showPromptLoginMessage());

        viewModel.openFromDateStream
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(pickDateEvent -> showFromDateFrom(pickDateEvent.from, pickDateEvent.to, pickDateEvent.selected));

        viewModel.openToDateStream
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(pickDateEvent -> showToDatePicker(pickDateEvent.from, pickDateEvent.to, pickDateEvent.selected));

        // Chip clicks arrive as the chip ids set in updateFilters.
        filterAdapter.itemClickStream.to(AutoDispose.autoDisposable(scope)).subscribe(it -> filterItemClicked((int) it));

        archiveAdapter.itemClickStream
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(it -> viewModel.itemClicked(it));
        archiveAdapter.retryClickStream
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(first -> viewModel.loadNextPage());
        archiveAdapter.downloadClickStream
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(it -> viewModel.downloadItemClicked(it));
        archiveAdapter.deleteClickStream
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(this::openRemoveIssueDialog);
        viewModel.searchResultStream
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(this::updateItems);
        startPageViewModel.updateStartPageFlow
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(first -> updateStartPage());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchView = view.findViewById(R.id.searchView);

        Drawable startDrawable = ResourcesCompat.getDrawable(
                this.getResources(),
                R.drawable.ic_search,
                getContext().getTheme()
        );
        Drawable wrapped = DrawableCompat.wrap(startDrawable);
        // Tints the search icon with the theme's hint color; SRC_ATOP paints the tint only where
        // the icon has pixels, so its shape and alpha are kept.
        DrawableCompat.setTint(wrapped, ColorUtils.getThemeColor(getContext(), R.attr.archiveTextHint));
        DrawableCompat.setTintMode(wrapped, PorterDuff.Mode.SRC_ATOP);
        searchView.setCompoundDrawablesWithIntrinsicBounds(wrapped, null, null, null);

        searchHolder = view.findViewById(R.id.searchHolder);
        clearSearchTextButton = view.findViewById(R.id.clear_search_text_button);

        topBar = view.findViewById(R.id.top_bar);
        appBar = view.findViewById(R.id.app_bar);
        setupTopBar();

        RecyclerView filterList = view.findViewById(R.id.filter_list);
        filterAdapter = new FilterAdapter();

        filterList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        filterList.setAdapter(filterAdapter);

        archiveList = view.findViewById(R.id.content_layout);
        archiveList.addItemDecoration(new GridItemWithPadding());

        // The column count depends on screen width; onConfigurationChanged updates it later.
        layoutManager = new StaggeredGridLayoutManager(getSpancount(), StaggeredGridLayoutManager.VERTICAL);

        archiveList.setLayoutManager(layoutManager);
        // Without an item animator, items are redrawn without change animations when the list is
        // replaced.
        archiveList.setItemAnimator(null);

        archiveList.setAdapter(archiveAdapter);

        // After recreation, the child FragmentManager restores any open dialogs as new instances
        // with no listeners set. They are therefore looked up by the tags used when they were
        // shown and wired to the view model again.
        if (savedInstanceState != null) {
            Fragment fragmentByTag = getChildFragmentManager().findFragmentByTag(DIALOG_TAG_TITLES);
            if (fragmentByTag != null) {
                setupTitlesPickerListener((ArchiveTitleFilterFragment) fragmentByTag);
            }

            fragmentByTag = getChildFragmentManager().findFragmentByTag(DIALOG_TAG_TO_DATE);
            if (fragmentByTag != null) {
                setupToDatePickerListeners((DatePickerBottomDialog) fragmentByTag);
            }

            fragmentByTag = getChildFragmentManager().findFragmentByTag(DIALOG_TAG_FROM_DATE);
            if (fragmentByTag != null) {
                setupFromDatePickerListeners((DatePickerBottomDialog) fragmentByTag);
            }
        }
        // Added once per created view, on the new RecyclerView.
        setUpLoadMoreListener();
    }

    private void setUpLoadMoreListener() {
        archiveList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItem = getLastVisibleItemPosition();
                // Example: with 40 items and position 30 as the last visible one, 30 + 10 >= 40,
                // so a page is requested. isOccupied is set at once, so further scroll events do
                // not repeat the request until updateItems clears it.
                boolean lessThanVisibleThreshold = lastVisibleItem + VISIBLE_THRESHOLD >= totalItemCount;
                if (!isOccupied && !isFinished && lessThanVisibleThreshold) {
                    viewModel.loadNextPage();
                    isOccupied = true;
                }
            }
        });
    }

    /**
     * Gives one column per whole 180dp of screen width, and 2 when there is no context or the
     * width is under 180dp. For example, 1080px at density 3 is 360dp and gives 2; 1280px at
     * density 2 is 640dp and gives 3; 200dp gives 1.
     */
    private int getSpancount() {
        Context context = getContext();
        if (context == null) {
            return 2;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        float widthDp = metrics.widthPixels / metrics.density;

        if (widthDp < 180) {
            return 2;
        } else {
            return (int) (widthDp / 180);
        }
    }

    /**
     * A staggered grid reports one last-visible position per span, and the largest is used. Spans
     * with no visible item report -1, which the starting value of 0 absorbs, so an empty list
     * yields 0.
     */
    private int getLastVisibleItemPosition() {
        int[] lastVisibleRows = layoutManager.findLastVisibleItemPositions(null);
        int lastItem = 0;
        for (int lastVisibleRow : lastVisibleRows) {
            if (lastVisibleRow > lastItem) {
                lastItem = lastVisibleRow;
            }
        }
        return lastItem;
    }

    private void openRemoveIssueDialog(ArchiveAdapterItem item) {
        // The delete request reaches the view model only on confirmation; both buttons dismiss the
        // dialog.
        new ErrorDialogBuilder(getActivity(), R.string.archive_delete_issue, R.string.archive_delete_issue_sub)
                .setOnCancel(Dialog::dismiss)
                .setOnOk((action) -> {
                    viewModel.deleteItemClicked(item);
                    action.dismiss();
                });
    }

    /**
     * On each emission, rebuilds the whole chip row from the view model's filter state. The order
     * is an optional titles chip, then from date, to date and clear, and the adapter is refreshed
     * in full.
     */
    private void updateFilters(ArchiveViewModel.DisplayFilters displayFilters) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        Filters filters = displayFilters.filters;
        List<FilterAdapter.FilterItem> items = new ArrayList<>();

        // The titles chip is left out entirely when the view model says the selector should not be
        // shown.
        if (displayFilters.showTitleSelector) {
            boolean all = filters.titles.isAllSelected;

            FilterAdapter.FilterItem.Builder titles = new FilterAdapter.FilterItem.Builder(getContext(), FILTER_ID_TITLES)
                    .setLabel(getString(R.string.action_titles));

            if (all) {
                titles.setValue(getString(R.string.all_titles));
            } else {
                // Example: three enabled titles pick the x_selected_plural form for 3 and pass 3
                // as its format argument.
                int count = filters.titles.getEnabledTitles().size();
                titles.setValue(context.getResources().getQuantityString(R.plurals.x_selected_plural, count, count));
            }
            items.add(titles.build());
        }
        items.add(
                new FilterAdapter.FilterItem.Builder(getContext(), FILTER_ID_FROM_DATE)
                        .setLabel(getString(R.string.from))
                        .setValue(createDisplayString(filters.fromDate))
                        .setPlaceholder(getString(R.string.medium_date_format))
                        .build()
        );
        items.add(
                new FilterAdapter.FilterItem.Builder(getContext(), FILTER_ID_TO_DATE)
                        .setLabel(getString(R.string.to))
                        .setValue(createDisplayString(filters.toDate))
                        .setPlaceholder(getString(R.string.medium_date_format))
                        .build()
        );
        FilterAdapter.FilterItem.Builder clearTitle;

        // The clear chip is enabled and red only when some filter other than the search query is
        // set; otherwise it is disabled and drawn in the disabled color.
        if (filters.isNonQueryFilterSet()) {
            clearTitle = new FilterAdapter.FilterItem.Builder(getContext(), FILTER_ID_CLEAR)
                    .setLabel(getString(R.string.button_clear))
                    .setTextColor(ContextCompat.getColor(context, R.color.delete_red));
        } else {
            clearTitle = new FilterAdapter.FilterItem.Builder(getContext(), FILTER_ID_CLEAR)
                    .setLabel(getString(R.string.button_clear))
                    .setEnabled(false)
                    .setTextColor(ContextCompat.getColor(context, R.color.disabled_color));
        }

        items.add(clearTitle.build());

        filterAdapter.setItems(items);
        filterAdapter.notifyDataSetChanged();
    }

    private String createDisplayString(DisplayDate date) {
        // Gives an empty value when no date is set, whether the wrapper or its inner date is null.
        if (date == null || date.date == null) {
            return "";
        }
        return DateUtils.toMediumDateStamp(date.date);
    }

    private void openTitlesPicker(boolean showOnlySearchableItems) {
        ArchiveTitleFilterFragment titleFilterDialog = new ArchiveTitleFilterFragment();
        Bundle args = new Bundle();
        // The mode argument tells the dialog whether to list only searchable titles or all titles.
        int mode = showOnlySearchableItems ? ArchiveTitleFilterFragment.MODE_SEARCH : ArchiveTitleFilterFragment.MODE_ALL;
        args.putInt(ArchiveTitleFilterFragment.ARG_FILTER_MODE, mode);
        titleFilterDialog.setArguments(args);
        titleFilterDialog.show(getChildFragmentManager(), DIALOG_TAG_TITLES);
        // The listener is attached right after show; after recreation, onViewCreated attaches it
        // again through the tag.
        setupTitlesPickerListener(titleFilterDialog);
    }

    private void setupTitlesPickerListener(ArchiveTitleFilterFragment titleFilterDialog) {
        // The dialog only signals that titles changed; the view model reads the new selection
        // itself.
        titleFilterDialog.setTitlesSelectListener(() -> viewModel.notifyTitlesUpdated());
    }

    /**
     * The three DisplayDate arguments are dereferenced, so they must be non-null; only their inner
     * dates may be null.
     */
    private void showFromDateFrom(DisplayDate start, DisplayDate end, DisplayDate selected) {
        DatePickerBottomDialog.Builder builder = new DatePickerBottomDialog.Builder();

        if (selected.date != null) {
            builder.setSelectedDate(selected.date);
        }

        if (start.date != null) {
            builder.setStart(start.date);

        }

        LocalDate to = end.date;
        if (to == null) {
            // Without an end date in the event, the picker's end falls back to today.
            to = LocalDate.now();
        }

        builder.setEnd(to)
               .setTitleText(R.string.from_date);

        DatePickerBottomDialog build = builder.build();
        build.show(getChildFragmentManager(), DIALOG_TAG_FROM_DATE);

        setupFromDatePickerListeners(build);
    }

    private void setupFromDatePickerListeners(DatePickerBottomDialog pickerBottomDialog) {
        // A picked date is sent to setFromDate, and the dialog's clear action is sent to
        // clearFromDate.
        pickerBottomDialog.setDatePickListener(viewModel::setFromDate);
        pickerBottomDialog.setClearListener(viewModel::clearFromDate);
    }

    private void setupToDatePickerListeners(DatePickerBottomDialog pickerBottomDialog) {
        // The same wiring as the from-date picker, but sent to the to-date setters of the view
        // model.
        pickerBottomDialog.setDatePickListener(viewModel::setToDate);
        pickerBottomDialog.setClearListener(viewModel::clearToDate);
    }

    /**
     * Builds the picker the same way as showFromDateFrom; only the title, tag and listeners
     * differ.
     */
    private void showToDatePicker(DisplayDate start, DisplayDate end, DisplayDate selected) {
        DatePickerBottomDialog.Builder builder = new DatePickerBottomDialog.Builder();

        if (selected.date != null) {
            builder.setSelectedDate(selected.date);
        }

        if (start.date != null) {
            builder.setStart(start.date);

        }

        LocalDate to = end.date;
        if (to == null) {
            to = LocalDate.now();
        }

        builder.setEnd(to)
               .setTitleText(R.string.to_date);

        DatePickerBottomDialog build = builder.build();
        build.show(getChildFragmentManager(), DIALOG_TAG_TO_DATE);

        setupToDatePickerListeners(build);
    }

    private void setupTopBar() {
        if (topBar != null) {
            // Reads the current top bar color from Preferences each time, so calling this again
            // picks up a changed color.
            topBar.setBackgroundColor(Preferences.getTopbarColor());
        }
    }

    private void updateItems(ArchiveViewModel.ArchiveItemData data) {
        isFinished = data.isFinished;
        // isOccupied stays true while a page loads and also after an error, so scrolling does not
        // re-request a failed page. Only the retry item does that.
        isOccupied = data.isLoading || data.isError;

        archiveAdapter.setItems(data.getItems());
    }

    private void showSearchView(boolean show) {
        searchHolder.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void filterItemClicked(int id) {
        // An id that matches none of the chip constants is ignored.
        switch (id) {
            case FILTER_ID_TITLES:
                viewModel.titlesClicked();
                break;
            case FILTER_ID_FROM_DATE:
                viewModel.fromDateClicked();
                break;
            case FILTER_ID_TO_DATE:
                viewModel.toDateClicked();
                break;
            case FILTER_ID_CLEAR:
                viewModel.clearFilterClicked();
                break;
        }
    }

    private void showPromptLoginMessage() {
        SnackBarHelper.showSnackBarWithAction(
                getString(R.string.login_or_register_to_search_archive),
                getString(R.string.login),
                view -> {
                    FragmentActivity activity = getActivity();
                    // The login button does nothing unless the hosting activity implements
                    // ArchiveFragmentListener.
                    if (activity instanceof ArchiveFragmentListener) {
                        ((ArchiveFragmentListener) activity).onOpenLoginPageButtonClicked();
                    }
                });
    }

    private void performSearch(TextView textView) {
        // Returns without searching when the fragment is detached, since the input method service
        // needs a context.
        if (getContext() == null) {
            return;
        }
        // Focus is cleared and the soft keyboard hidden before the current text is sent as the
        // query; an empty text is sent as it is.
        textView.clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
        }
        String query = textView.getText().toString();
        viewModel.searchQuery(query);
    }

    public void updateStartPage() {
        // Re-applies the top bar color, scheduled through Dispatch.async.main instead of run on
        // the calling thread.
        Dispatch.async.main(this::setupTopBar);
    }

    /**
     * Implemented by the hosting activity so the login prompt's action can open the login page.
     */
    public interface ArchiveFragmentListener {
        void onOpenLoginPageButtonClicked();
    }
}
