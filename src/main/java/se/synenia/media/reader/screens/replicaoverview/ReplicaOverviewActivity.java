/*
 * Shows a scrollable grid of replica page thumbnails and returns the page the user picks to the
 * calling activity as a result. onCreate reads the issue and spread position from saved state or
 * the launching intent, builds the grid, and hands both to the view model through init. onResume
 * subscribes to the view model's streams, so item lists, part label and bookmark-button state,
 * scroll targets, page openings and error messages all flow back into the views. Scrolling is
 * reported both ways: programmatic scrolls set automaticScroll to mute the scroll listener until
 * the list goes idle, while user scrolls report the bookmark of the item near the middle of the
 * view.
 */
package se.synenia.media.reader.screens.replicaoverview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.BaseFragmentActivity;
import se.synenia.media.reader.activity.ReadingModeActivity;
import se.synenia.media.reader.layout.CenterSmoothScroller;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.screens.replicaoverview.adapter.ReplicaOverviewAdapter;
import se.synenia.media.reader.screens.replicaoverview.adapter.items.OverviewItem;
import se.synenia.media.reader.screens.replicaoverview.effect.ErrorMessageEffect;
import se.synenia.media.reader.screens.replicaoverview.effect.OpenPageEffect;
import se.synenia.media.reader.screens.replicaoverview.state.BookmarkNavigatorState;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.ViewUtils;

import autodispose2.AutoDispose;

public class ReplicaOverviewActivity extends BaseFragmentActivity {

    /**
     * Keys under which openReplicaPage stores the spread id, page id and issue identifier in the
     * result intent.
     */
    public static final String RESULT_SPREAD_ID            = "spreadId";
    public static final String RESULT_PAGE_NUMBER          = "pageId";
    public static final String RESULT_ISSUE_IDENTIFIER     = "IssueIdentifier";

    /**
     * Alpha applied to the bookmark arrow images, so a disabled arrow is drawn at half opacity.
     */
    public static final float ENABLED_ALPHA_BUTTON = 1f;
    public static final float DISABLED_ALPHA_BUTTON = 0.5f;

    /**
     * Request code that startActivity passes to startActivityForResult; the caller gets the result
     * back under this code.
     */
    public static final int REQUEST_SPREAD_POS = 2;

    /**
     * getColumnCount gives each column room for two thumbnails of this width, so each column needs
     * 360 dp.
     */
    public static final int PAGETHUMB_WIDTH_DP = 180;

    /**
     * Same key for launch extras and saved instance state, so setState reads both sources alike.
     */
    private static final String STATE_SPREAD_POS = "spread_pos";

    private RecyclerView recyclerView = null;
    /**
     * True from the start of a programmatic smooth scroll until the scroll state becomes idle;
     * while true, onScrolled reports nothing, so items passed on the way do not override the
     * target's bookmark.
     */
    private Boolean automaticScroll = false;

    private ReadingModeActivity.IssueContainer issueContainer = new ReadingModeActivity.IssueContainer();
    /**
     * Stays -1 until a bundle is read; setState sets 0 when the key is absent, and init scrolls
     * only when this is non-negative.
     */
    public int spreadPos = -1;

    private ReplicaOverviewViewModel viewModel;

    private ReplicaOverviewAdapter adapter;

    private View backButton, nextBookmarkButton, previousBookmarkButton, browseButton;
    private TextView partLabel;
    private View nextBookmarkImage, previousBookmarkImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this).get(ReplicaOverviewViewModel.class);
        setContentView(R.layout.activity_replica_overview);
        // A fresh launch reads the intent extras and a recreation reads what onSaveInstanceState
        // wrote; if the chosen bundle is null, state is left unchanged.
        setState(savedInstanceState == null ? getIntent().getExtras() : savedInstanceState);
        recyclerView = findViewById(R.id.replica_overview_recyclerview);
        // Must run after recyclerView is found and before init, because init scrolls the list and
        // the scroll override uses the adapter.
        setupOverviewList();
        backButton = findViewById(R.id.back_button);
        partLabel = findViewById(R.id.part_name_label);
        nextBookmarkButton = findViewById(R.id.nextSpreadView);
        previousBookmarkButton = findViewById(R.id.prevSpreadView);
        browseButton = findViewById(R.id.replica_overview_browse_holder);
        nextBookmarkImage = findViewById(R.id.icSpreadNext);
        previousBookmarkImage = findViewById(R.id.icSpreadPrev);
        previousBookmarkButton.setOnClickListener(view ->
                viewModel.previousBookmarkClicked()
        );
        nextBookmarkButton.setOnClickListener(view ->
                viewModel.nextBookmarkClicked()
        );
        View myView = findViewById(R.id.replica_overview_layout);
        // Recomputes the span count from the root layout's width after each layout change,
        // refining the first guess made from the display width.
        myView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                    int columnCount = getColumnCount(right - left);
                    GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager != null)
                        layoutManager.setSpanCount(columnCount);
                }
        );
        // Registration on the "replica" bus lasts until onDestroy, unlike the default-bus
        // registration made in onResume and dropped in onPause.
        EventBus.get("replica").register(this);

        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.get("replica").unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Saves the context issue, the current issue and spreadPos; spreadPos is the value read by
        // setState, as scrolling does not change it.
        ReadingModeActivity.IssueContainer.putExtras(state, issueContainer.getContextIssueIdentifier(), getIssueIdentifier());
        state.putInt(STATE_SPREAD_POS, spreadPos);
        super.onSaveInstanceState(state);
    }

    private RecyclerView.OnScrollListener createScrollListener(GridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Idle ends a programmatic scroll, so later user scrolls are reported again.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    automaticScroll = false;
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (automaticScroll) return;
                // One completely visible item is used as is. When several are, the top of the list
                // gives 0, the bottom gives the last one, and otherwise the midpoint of the
                // visible range is taken, e.g. first 4 and end 11 give 7.
                int index = layoutManager.findFirstCompletelyVisibleItemPosition();
                int last = layoutManager.findLastCompletelyVisibleItemPosition();
                int first = layoutManager.findFirstVisibleItemPosition();
                int end = layoutManager.findLastVisibleItemPosition();
                if (index != last) {
                    if (index == 0) {
                        index = 0;
                    } else if (last == adapter.getItemCount() - 1 ) {
                        index = last;
                    } else {
                        index = (first + end) / 2;
                    }
                }
                // With no completely visible item, both positions are -1 and nothing is reported.
                if (index >= 0) {
                    OverviewItem currentItem = adapter.getItemAt(index);
                    if (currentItem != null)
                        viewModel.updateBookmarkHovered(currentItem.getBookmark());
                }
            }
        };
    }

    /**
     * Width in pixels is converted to dp, divided by 360 and truncated, e.g. 1000 dp gives 2
     * columns; narrow or zero widths give the minimum of 1.
     */
    private int getColumnCount(int width) {
        int ret = (int) (ViewUtils.pxToDp(width) / ((double) (PAGETHUMB_WIDTH_DP * 2)));
        return ret <= 0 ? 1 : ret;
    }

    /**
     * Runs from both onCreate and onNewIntent, so a new intent hands its issue and position to the
     * view model and scrolls to that spread again.
     */
    private void init() {
        viewModel.setPrimaryIssue(issueContainer, spreadPos);
        backButton.setOnClickListener(v -> onBackPressed());
        if (spreadPos >= 0)
            recyclerView.smoothScrollToPosition(spreadPos);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Extras from the new intent replace the current state; null extras keep the previous
        // issue and position.
        setState(intent.getExtras());
        init();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The default bus is registered only while the activity is resumed.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        recyclerView.invalidate();
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        // Waits until the item list has not changed for 250 ms, scrolls once to the selected item,
        // then completes.
        viewModel.itemsStream.debounce(250L, TimeUnit.MILLISECONDS).take(1L).to(AutoDispose.autoDisposable(scope)).subscribe(this::scrollToSelectedItem);
        viewModel.itemsStream.to(AutoDispose.autoDisposable(scope)).subscribe(this::updateItems);
        viewModel.bookmarkStream.to(AutoDispose.autoDisposable(scope)).subscribe(this::updatePartLabel);
        // Bookmark navigation scrolls through the layout manager's override, which marks the
        // scroll as automatic and reports the target's bookmark.
        viewModel.goToBookmarkEventStream.to(AutoDispose.autoDisposable(scope)).subscribe(pos -> {
            recyclerView.smoothScrollToPosition(pos);
        });
        viewModel.openReplicaPageStream.to(AutoDispose.autoDisposable(scope)).subscribe((OpenPageEffect stream) ->
                openReplicaPage(stream.issueIdentifier, stream.spreadId, stream.pageId)
        );
        viewModel.errorMessageStream.to(AutoDispose.autoDisposable(scope)).subscribe((ErrorMessageEffect stream) ->
                showErrorMessage(stream.message)
        );
    }

    private void showErrorMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Pairs a part name with the list position where that part starts.
     */
    public static class Part {
        public final String name;
        public final int startPos;

        public Part(String name, int startPos) {
            this.name = name;
            this.startPos = startPos;
        }
    }

    /**
     * Ends the activity with RESULT_OK so the caller receives the chosen issue, spread and page.
     */
    private void openReplicaPage(IssueIdentifier identifier, int spreadId, int pageId) {
        Intent intent = new Intent();
        intent.putExtra(RESULT_SPREAD_ID, spreadId);
        intent.putExtra(RESULT_PAGE_NUMBER, pageId);
        intent.putExtra(RESULT_ISSUE_IDENTIFIER, identifier);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Scrolls to the first selected item only if the adapter already holds that position, since
     * the adapter is filled by a separate subscription; the loop stops at the first selected item
     * either way.
     */
    private void scrollToSelectedItem(List<OverviewItem> items) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSelected()) {
                if (i < adapter.getItemCount()) {
                    recyclerView.smoothScrollToPosition(i);
                }
                break;
            }
        }
    }

    /**
     * A missing position key gives 0, so init then scrolls to the top of the list.
     */
    private void setState(Bundle bundle) {
        if (bundle == null) return;
        issueContainer.setState(bundle);
        spreadPos = bundle.containsKey(STATE_SPREAD_POS) ? bundle.getInt(STATE_SPREAD_POS) : 0;
    }

    private void setupOverviewList() {
        // Offsets are in pixels on every side, leaving 20 px between adjacent thumbnails.
        int paddingSize = 10;
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.left = paddingSize;
                outRect.top = paddingSize;
                outRect.right = paddingSize;
                outRect.bottom = paddingSize;
            }
        });
        recyclerView.setFocusable(false);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The first span count comes from the full display width, as the layout width is not known
        // yet.
        GridLayoutManager layoutManager = new GridLayoutManager(this, getColumnCount(displayMetrics.widthPixels)) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                CenterSmoothScroller centerSmoothScroller = new CenterSmoothScroller(recyclerView.getContext());
                centerSmoothScroller.setTargetPosition(position);
                automaticScroll = true;
                OverviewItem currentItem = adapter.getItemAt(position);
                if (currentItem != null) {
                    viewModel.updateBookmarkHovered(currentItem.getBookmark());
                }
                startSmoothScroll(centerSmoothScroller);
            }
        };
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(createScrollListener(layoutManager));

        final DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        // Without change animations, rebinding a changed item replaces it in place instead of
        // cross-fading.
        itemAnimator.setSupportsChangeAnimations(false);
        recyclerView.setItemAnimator(itemAnimator);

        adapter = new ReplicaOverviewAdapter();
        // Expanding or collapsing an issue header is forwarded to the view model, which may fetch
        // the issue's pages when expanding.
        adapter.setIssueHandlerListener(new ReplicaOverviewAdapter.IssueHandlerListener() {
            @Override
            public void hideIssues(IssueIdentifier issueIdentifier) {
                viewModel.collapseIssue(issueIdentifier);
            }
            @Override
            public void showIssues(IssueIdentifier issueIdentifier) {
                viewModel.expandIssueAndFetchIfNeeded(issueIdentifier);
            }
        });
        adapter.setPageClickListener(viewModel::pageClicked);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Dims the arrow image and disables the button together, so a faded arrow never accepts
     * clicks.
     */
    private void updatePreviousButton(BookmarkNavigatorState state) {
        if(state.hasPrevious) {
            previousBookmarkImage.setAlpha(ENABLED_ALPHA_BUTTON);
            previousBookmarkButton.setEnabled(true);
        } else {
            previousBookmarkImage.setAlpha(DISABLED_ALPHA_BUTTON);
            previousBookmarkButton.setEnabled(false);
        }
    }

    private void updateNextButton(BookmarkNavigatorState state) {
        if(state.hasNext) {
            nextBookmarkImage.setAlpha(ENABLED_ALPHA_BUTTON);
            nextBookmarkButton.setEnabled(true);
        } else {
            nextBookmarkImage.setAlpha(DISABLED_ALPHA_BUTTON);
            nextBookmarkButton.setEnabled(false);
        }
    }

    private void updateItems(List<OverviewItem> items) {
        adapter.setItems(items);

    }
    /**
     * Needs issueContainer to hold an issue; onSaveInstanceState relies on it.
     */
    public IssueIdentifier getIssueIdentifier() {
        return issueContainer.getIssue().getIdentifier();
    }

    /**
     * An empty navigator state hides the browse controls; the label is set only when its text
     * differs, and both arrows are refreshed on every call.
     */
    public void updatePartLabel(BookmarkNavigatorState state) {
        if (state.isEmpty()) {
            browseButton.setVisibility(View.GONE);
        } else {
            browseButton.setVisibility(View.VISIBLE);
        }
        if (!partLabel.getText().equals(state.label)) {
            partLabel.setText(state.label);
        }
        updatePreviousButton(state);
        updateNextButton(state);

    }

    /**
     * Packs the context issue identifier, the issue's own identifier and the start position with
     * the same keys setState reads, and starts the overview expecting a result under
     * REQUEST_SPREAD_POS.
     */
    public static void startActivity(Activity activity, IssueIdentifier issueIdentifier, Issue singleIssue, int spreadPos) {
        Bundle extras = new Bundle();
        ReadingModeActivity.IssueContainer.putExtras(extras, issueIdentifier, singleIssue.getIdentifier());

        extras.putInt(STATE_SPREAD_POS, spreadPos);

        Intent intent = new Intent(activity, ReplicaOverviewActivity.class);
        intent.replaceExtras(extras);

        activity.startActivityForResult(intent, ReplicaOverviewActivity.REQUEST_SPREAD_POS);

    }


}
