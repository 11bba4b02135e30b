/*
 * Builds and fills a horizontal start-page carousel of issues for one or more titles. The
 * constructor settles the title list, then setting the data source triggers the first load.
 * updateIssueList picks one of three sources: a slice of the data source, a day-range request, or
 * a request driven by issue filters. The two request loaders are handed to ApiRequestHandler.
 * Every result goes through updateAdapterIssues, which stores issues and issueIdentifiers and then
 * updates the adapter and visibility on the main thread. create inflates the layout that the UI
 * steps and the event handlers later use.
 */
package se.synenia.media.reader.widget.startpage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.R;
import se.synenia.media.reader.database.IssueComponentDataSource;
import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.database.TitleCache;
import se.synenia.media.reader.database.TitleListUpdatedEvent;
import se.synenia.media.reader.event.IssueManagerDeletedEvent;
import se.synenia.media.reader.event.IssueUpdatedEvent;
import se.synenia.media.reader.event.IssuesUpdatedEvent;
import se.synenia.media.reader.event.UpdateComponentsEvent;
import se.synenia.media.reader.issuemanager.SyneniaIssueManager;
import se.synenia.media.reader.model.Font;
import se.synenia.media.reader.model.FontWeight;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.net.ApiResponse;
import se.synenia.media.reader.net.apiRequestHandle.ApiRequestHandler;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.titlemanager.TitleManager;
import se.synenia.media.reader.titlemanager.TitleManagerImpl;
import se.synenia.media.reader.titlemanager.model.UserTitleSelection;
import se.synenia.media.reader.utils.ArrayUtils;
import se.synenia.prenlyapi.api.model.request.Duration;

/**
 * A horizontal scrolling carousel of issues.
 */
public class CarouselStartPageComponent extends StartPageIssueComponent implements StartPageComponentWithHeader {

    private static final String TAG = CarouselStartPageComponent.class.getSimpleName();

    private CarouselAdapter listAdapter;
    private TitleManager    titleManager;
    /**
     * Either the single title the user selected or the configured list. It can be empty when
     * neither applies.
     */
    private List<Integer>   titles;
    private Context         context            = null;
    private View.OnLayoutChangeListener viewChangeListener = null;
    private ViewGroup         layout             = null;
    private RecyclerView      recyclerView       = null;
    /**
     * Kept in step with issueIdentifiers below by updateAdapterIssues. The identifier list gives
     * IssueUpdatedEvent a quick check of whether an issue is shown.
     */
    private List<IssueInfo>       issues           = new ArrayList<>();
    private List<IssueIdentifier> issueIdentifiers = new ArrayList<>();

    private CarouselStartPageComponentParams params = null;
    private IssueComponentDataSource         dataSource;

    public CarouselStartPageComponent(CarouselStartPageComponentParams params) {
        this.params = params;
        registerOnEventBus();
        // The adapter calls back with a holder, and that removes the placeholder image.
        listAdapter = new CarouselAdapter(params, holder -> hidePlaceholder());
        listAdapter.setIssueFilters(params.issues);
        titleManager = TitleManagerImpl.getInstance();
        UserTitleSelection userSel = titleManager.getUserTitle();
        List<Integer> titlesList = new ArrayList<>();
        // If use_user_preferred_title is set but the user has no SelectedTitle, the else-if still
        // falls back to the configured titles.
        if (params.useUserPreferredTitle && userSel instanceof UserTitleSelection.SelectedTitle) {
            titlesList.add(((UserTitleSelection.SelectedTitle) userSel).titleId);
        } else if (params.titles != null) {
            titlesList.addAll(params.titles);
        }
        // Must be assigned before the setDataSource call below, because that call starts the first
        // load, which reads titles.
        titles = titlesList;
        // Set the initial datasource.
        setDataSource(new IssueComponentDataSource(titles));
    }

    /**
     * Fills the header only while its text is empty. The "title" fetcher joins the cached names
     * with ", ", so titles 3 and 7 named A and B give "A, B". If any title is not yet in
     * TitleCache, the fetcher returns without calling back and the header stays unset. A later
     * TitleListUpdatedEvent runs this again.
     */
    private void fetchHeaderText() {
        CustomStringBuilder sb = new CustomStringBuilder();
        TextView textView = layout.findViewById(R.id.header_text_view);
        if (textView.getText() == null || textView.getText().toString().isEmpty()) {
            sb.addFetcher("title", callback -> {
                List<Integer> titles = this.titles;
                StringBuilder titlesString = new StringBuilder();
                for (int titleId : titles) {
                    Title title = TitleCache.getTitle(titleId);
                    if (title == null) return;
                    titlesString.append(title.getName());
                    if (titles.indexOf(titleId) != titles.size() - 1) {
                        titlesString.append(", ");
                    }
                }
                callback.onFetched(titlesString.toString());
            });
            sb.make(params.header, false, textView::setText);
        }
    }

    /**
     * Picks one of the twelve drawables by index. Landscape adds 1, tablet adds 2, medium adds 4
     * and large adds 8. A medium carousel on a landscape tablet gives 1+2+4=7, which is
     * medium_carousel_component_tablet_landscape. Small and xlarge add nothing, so both use the
     * small drawables.
     */
    private Drawable getPlaceholder() {
        Resources resource = context.getResources();
        boolean isPhone = !resource.getBoolean(R.bool.isTablet);
        boolean isPortrait = resource.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        int offset = 0;
        offset += (isPortrait) ? 0 : 1;
        offset += (isPhone) ? 0 : 2;
        switch (params.getSize()) {
            case medium: offset += 4; break;
            case large: offset += 8; break;
        }
        int[] drawableIds = {
            R.drawable.small_carousel_component_phone_portrait,
            R.drawable.small_carousel_component_phone_landscape,
            R.drawable.small_carousel_component_tablet_portrait,
            R.drawable.small_carousel_component_tablet_landscape,
            R.drawable.medium_carousel_component_phone_portrait,
            R.drawable.medium_carousel_component_phone_landscape,
            R.drawable.medium_carousel_component_tablet_portrait,
            R.drawable.medium_carousel_component_tablet_landscape,
            R.drawable.large_carousel_component_phone_portrait,
            R.drawable.large_carousel_component_phone_landscape,
            R.drawable.large_carousel_component_tablet_portrait,
            R.drawable.large_carousel_component_tablet_landscape
        };
        return resource.getDrawable(drawableIds[offset]);
    }

    /**
     * Used when issue filters are set. Only the first title is queried, so titles must not be
     * empty; that call sits outside the try.
     */
    private List<IssueInfo> loadHistoricIssues() {
        int titleId = titles.get(0);
        List<IssueInfo> issues = new ArrayList<>();
        try {
            if (params.issues == null) {
                return issues;
            }
            // Each filter becomes a year-based Duration. An empty filter list falls back to the
            // latest issues, with the count still taken from the filter list size.
            List<Duration> timeTillTheDate = ArrayUtils.convert(params.issues, f -> Duration.year(f.getAmount()));
            ApiResponse<List<IssueInfo>> response;
            if (!timeTillTheDate.isEmpty()) {
                response = SyneniaIssueManager.getInstance().requestHistoricalIssues(
                    titleId, params.issues.size(), timeTillTheDate);
            } else {
                response = SyneniaIssueManager.getInstance().requestLatestIssues(
                    titleId, params.issues.size(), null);
            }
            List<IssueInfo> info = response.getData();
            issues.addAll(info);
            IssueInfoCache.update(titleId, info);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage(), e);
        }
        // A failed or empty request returns null, not an empty list. updateAdapterIssues then
        // removes the whole component.
        if (issues.size() == 0) {
            return null;
        } else {
            return issues;
        }
    }

    /**
     * One request covers all titles for numberOfDays starting at startDay. An error carried in the
     * response is rethrown so that it is logged like any other failure.
     */
    private List<IssueInfo> loadIssueDays(List<Integer> titles) {
        List<IssueInfo> issues = new ArrayList<>();
        try {
            SyneniaIssueManager manager = SyneniaIssueManager.getInstance();
            ApiResponse<List<IssueInfo>> response = manager.requestCarouselIssues(titles, params.numberOfDays, params.startDay);
            Throwable error = response.error;
            if (error != null) {
                throw error;
            } else {
                List<IssueInfo> info = response.getData();
                issues.addAll(info);
                // Groups the result by title, so each title's cache entry gets only its own
                // issues. For example, issues of titles 5, 5 and 9 lead to one update for 5 with
                // two issues and one for 9 with one issue.
                SparseArray<List<IssueInfo>> map = new SparseArray<>();
                for (IssueInfo issue : info) {
                    int id = issue.getTitleId();
                    if (map.get(id) == null) {
                        map.put(id, new ArrayList<>());
                    }
                    map.get(id).add(issue);
                }
                for (int i = 0; i < map.size(); i++) {
                    int titleId = map.keyAt(i);
                    IssueInfoCache.update(titleId, map.get(titleId));
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, t.getMessage(), t);
        }
        if (issues.size() == 0) {
            return null;
        } else {
            return issues;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupDisableSwipeRefreshListener(StartPageView startPageView) {
        // While a finger drags the carousel, swipe-to-refresh is switched off, and it is switched
        // back on at up or cancel. Returning false leaves the touch for the RecyclerView to scroll
        // with.
        recyclerView.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    startPageView.setSwipeToRefreshEnabled(false);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    startPageView.setSwipeToRefreshEnabled(true);
                    break;
            }
            return false;
        });
    }

    private void updateAdapterIssues(List<IssueInfo> data) {
        updateAdapterIssues(data, true);
    }

    /**
     * Fields are replaced on the calling thread, which can be a request worker. View work is
     * posted to the main thread.
     */
    private void updateAdapterIssues(List<IssueInfo> data, boolean shouldAnimate) {
        List<IssueIdentifier> issueIdentifiers;
        if (data != null) {
            this.issues = data;
            issueIdentifiers = ArrayUtils.convert(this.issues, IssueInfo::getIdentifier);
        } else {
            this.issues = new ArrayList<>();
            issueIdentifiers = new ArrayList<>();
        }
        this.issueIdentifiers = issueIdentifiers;
        Dispatch.async.main(() -> {
            // null from a loader removes the component. An empty list only hides the layout, and a
            // non-empty list shows it.
            if (data == null) {
                invalidate();
            } else {
                listAdapter.updateList(data, shouldAnimate);
                layout.setVisibility(data.isEmpty() ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * With no filters and no day range, issues come directly from the data source, starting at
     * startIndex. A limit of 0 becomes 30, so the default reads 30 issues. The other two modes
     * need network calls and are posted instead of run inline.
     */
    private void updateIssueList() {
        if (params == null) return;
        Runnable methodToRun;
        if (params.issues == null) {
            if (params.numberOfDays == 0) {
                // If "limit" is not specified, use a default of 30.
                int limit = params.issueLimit;
                List<IssueInfo> issues = dataSource.getIssues(params.startIndex, limit == 0 ? 30 : limit);
                updateAdapterIssues(issues);
                return;
            }
            methodToRun = () -> updateAdapterIssues(loadIssueDays(titles));
        } else { // issue filters are set
            methodToRun = () -> updateAdapterIssues(loadHistoricIssues());
        }
        ApiRequestHandler.postRequest(methodToRun);
    }

    @Override
    public View create(Context activityContext, ViewGroup parentLayout, StartPageView startPageView, Bundle
            savedInstanceState, String componentId) {
        // Must be set first, because getPlaceholder and setupContent read context.
        context = activityContext;
        listAdapter.setContext(context);
        LayoutInflater inflater = LayoutInflater.from(activityContext);
        layout = (ConstraintLayout) inflater.inflate(R.layout.widget_carousel_component, parentLayout, false);
        layout.setBackgroundColor(params.getParsedBackgroundColor());
        ImageView placeholder = layout.findViewById(R.id.placeholder_imageview);
        placeholder.setImageDrawable(getPlaceholder());
        recyclerView = layout.findViewById(R.id.carousel_view);
        ViewCompat.setNestedScrollingEnabled(recyclerView, false);
        setupDisableSwipeRefreshListener(startPageView);
        recyclerView.setAdapter(listAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activityContext, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Adds a 10-pixel gap to the right of every item. Rect offsets are raw pixels, not
                // dp.
                outRect.right = 10;
            }
        });
        // Runs last, because it looks up the header and description views in the freshly inflated
        // layout.
        setupContent();
        return layout;
    }

    @Override
    public View getContentView() {
        return layout;
    }

    public CarouselStartPageComponentParams getParams() {
        return params;
    }

    /**
     * Removes the placeholder view from its parent. Later calls find no view and do nothing.
     */
    @Override
    public void hidePlaceholder() {
        ImageView placeholder = layout.findViewById(R.id.placeholder_imageview);
        if (placeholder != null) {
            placeholder.setImageDrawable(null);
            placeholder.removeOnLayoutChangeListener(viewChangeListener);
            ViewGroup parent = (ViewGroup) placeholder.getParent();
            parent.removeView(placeholder);
        }
    }

    @Override
    public void invalidate() {
        // Hides the component and also detaches it from the start page.
        layout.setVisibility(View.GONE);
        if (layout.getParent() != null) {
            ((ViewGroup) layout.getParent()).removeView(layout);
        }
    }

    @Override
    public void onDestroyEntry() {
        // Both this component and its data source are subscribed, so both are unsubscribed here.
        dataSource.unregisterOnEventBus();
        unRegisterOnEventBus();
    }

    @Override
    public void onDestroyView() {
    }

    public void onEventMainThread(TitleListUpdatedEvent e) {
        fetchHeaderText();
    }

    /**
     * Rebinds the first row whose issue id matches the deleted issue, so that row can redraw its
     * state.
     */
    public void onEventMainThread(IssueManagerDeletedEvent event) {
        SortedList<IssueViewData> issues = listAdapter.getIssueList();
        for (int i = 0; i < issues.size(); i++) {
            if (issues.get(i).getIssueId() == event.issueIdentifier.getIssueId()) {
                listAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Acts only when the issue is shown and its offline availability in IssueInfoCache differs
     * from the stored copy. It then swaps in the cached entry and refreshes without animation. It
     * is synchronized with the IssuesUpdatedEvent handler on this object.
     */
    public synchronized void onEventMainThread(IssueUpdatedEvent event) {
        if (!issueIdentifiers.contains(event.mIssueIdentifier)) return;
        boolean identifierHasChanged = false;
        for (IssueInfo info : issues) {
            if (info.getIdentifier().equals(event.mIssueIdentifier)) {
                IssueInfo updatedInfo = IssueInfoCache.get(event.mIssueIdentifier);
                if (updatedInfo.isAvailableOffline() != info.isAvailableOffline()) {
                    identifierHasChanged = true;
                }
                break;
            }
        }
        if (!identifierHasChanged) return;
        issues = ArrayUtils.convert(issues, info -> {
            if (info.getIdentifier().equals(event.mIssueIdentifier)) {
                return IssueInfoCache.get(event.mIssueIdentifier);
            }
            return info;
        });
        updateAdapterIssues(issues, false);
    }

    public synchronized void onEventMainThread(IssuesUpdatedEvent event) {
        // Ignores events from a replaced data source. It also ignores events when a request mode
        // is active, because those modes never read the data source.
        if (event.dataSource != dataSource) return;
        if (params.issues != null || params.numberOfDays != 0) return;
        updateIssueList();
    }

    public void onEventMainThread(UpdateComponentsEvent e) {
        updateIssueList();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, String componentId) {

    }

    /**
     * Covers only the holders currently attached as children, not recycled ones.
     */
    public void reloadThumbnailsIfNeeded() {
        if (recyclerView == null) return;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            IssueViewHolder holder = (IssueViewHolder) recyclerView
                    .getChildViewHolder(recyclerView.getChildAt(i));
            holder.reloadThumbnailIfEmpty();
        }
    }

    @Override
    public void setDataSource(IssueComponentDataSource dataSource) {
        // Replacing the source reloads immediately through updateIssueList.
        this.dataSource = dataSource;
        updateIssueList();
    }

    @Override
    public void setHeaderText(String text) {
        TextView text_view = layout.findViewById(R.id.header_text_view);
        text_view.setText(text);
    }

    @Override
    public void setupContent() {
        TextView header_text_view = layout.findViewById(R.id.header_text_view);
        header_text_view.setTypeface(Font.LATO.getTypeface(context, FontWeight.BOLD));
        header_text_view.setTextColor(params.getParsedTextColorHeader());

        TextView description_text_view = layout.findViewById(R.id.description_text_view);
        // A null or empty description hides its view altogether.
        if (params.description != null && !params.description.isEmpty()) {
            description_text_view.setText(params.description);
            description_text_view.setTypeface(Font.LATO.getTypeface(context, FontWeight.REGULAR));
            description_text_view.setTextColor(params.getParsedTextColorDescription());
        } else {
            description_text_view.setVisibility(View.GONE);
        }
        fetchHeaderText();
    }

    @Override
    public boolean shouldAddToScrollView() {
        return true;
    }
}
