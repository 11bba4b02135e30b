/*
 * Shows one replica page or a two-page spread in a zoomable, scrollable view that holds a left and
 * a right page view. onCreateView restores the persistent member from the bundle if init did not
 * supply one, sets up both page views from the adapter item, attaches the zoom view listeners and
 * starts the media download, whose callback feeds both page views. Taps on article boxes open a
 * link or an article, double taps toggle zoom, horizontal overscroll drags the surrounding
 * ViewPager, and fast horizontal flings turn the page. Zoom state is kept in a static slot across
 * instances, written in onSaveInstanceState and read back when the zoom view attaches.
 */
package se.synenia.media.reader.replica;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.ArticleReaderActivity;
import se.synenia.media.reader.activity.BaseFragmentActivity;
import se.synenia.media.reader.adapter.ReplicaAdapter;
import se.synenia.media.reader.fragment.BaseFragment;
import se.synenia.media.reader.math.Vector;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.ReplicaBox;
import se.synenia.media.reader.model.ReplicaPage;
import se.synenia.media.reader.model.ReplicaSpread;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.media.reader.touch_dispatcher.DoubleClickListener;
import se.synenia.media.reader.touch_dispatcher.TouchEventDispatcher;
import se.synenia.media.reader.utils.PersistentDataCache;
import se.synenia.media.reader.utils.ScrollTracker;
import se.synenia.media.reader.utils.ViewUtils;
import se.synenia.media.reader.utils.analytics.Analytics;
import se.synenia.media.reader.widget.MagicLayout;
import se.synenia.media.reader.widget.ScrollView;
import se.synenia.media.reader.widget.ZoomView;

public class ReplicaSpreadFragment extends BaseFragment {
    private static final String TAG = ReplicaSpreadFragment.class.getSimpleName();
    /**
     * Shared by every instance. It is set only by the fragment visible when state is saved, and
     * cleared by the first fragment that restores it on attach.
     */
    private static ZoomView.State savedZoomState = null;
    /**
     * Compared with item.isPage() before a saved zoom state is restored, so that state is applied
     * only when the page mode matches.
     */
    private static boolean savedSinglePageMode = false;
    /**
     * Holds the adapter item and the stored scroll edge. It comes from init or from the saved
     * bundle, and onDestroy sets it back to null.
     */
    private ReplicaPersistentMember persistentMember = null;
    private MagicLayout root = null;
    private ZoomView zoomView = null;
    private ReplicaPageView leftPageView = null;
    private ReplicaPageView rightPageView = null;
    /**
     * Once a box tap has been acted on, later box taps are ignored until onResume clears this
     * flag.
     */
    private boolean hasClickedBox = false;
    /**
     * Makes the read analytics event fire at most once per fragment instance.
     */
    private boolean zoomedOnce = false;

    private boolean allMediaAvailable() {
        // A missing page view counts as available, so the result is false only when an existing
        // view reports its media as unavailable.
        return (leftPageView == null || leftPageView.mediaAvailable()) && (rightPageView == null || rightPageView.mediaAvailable());
    }

    /**
     * pageCount picks the geometry used to compute the double-tap zoom offset: 2 means a spread,
     * any other value means a single page.
     */
    private DoubleClickListener createDoubleClickListener(final int pageCount) {
        return new DoubleClickListener() {
            @Override
            public void onSingleClick(View view, float x, float y) {
                // Tap coordinates are in zoom view space. They are mapped into each page view's
                // own space, and each view returns the box at that point or null.
                ReplicaBox leftBox = leftPageView.getBoxAt(toPageCoords(leftPageView, x, y));
                ReplicaBox rightBox = rightPageView.getBoxAt(toPageCoords(rightPageView, x, y));
                // A tap outside every box flashes all boxes on both pages, showing where the
                // tappable areas are.
                if (leftBox == null && rightBox == null) {
                    leftPageView.flashAllBoxViews();
                    rightPageView.flashAllBoxViews();
                } else if (!hasClickedBox) {
                    hasClickedBox = true;

                    ReplicaAdapter.Item item = persistentMember.getItem();
                    // If both pages report a box, the left box wins.
                    if (leftBox != null) {
                        boxTapped(leftBox, item.getMainIssueIdentifier(), item.getSourceIssue());
                        leftPageView.flashBoxesRelatedToBox(leftBox);
                    } else {
                        boxTapped(rightBox, item.getMainIssueIdentifier(), item.getSourceIssue());
                        rightPageView.flashBoxesRelatedToBox(rightBox);
                    }
                }
            }

            @Override
            public void onDoubleClick(View view, float x, float y) {
                zoomView.setOverscrollEnabled(false);
                double minScale = zoomView.getCurrentState().minScale;
                // Double tap toggles the zoom. At min scale the target becomes half of max scale
                // (maxScale 4 gives 2). Otherwise the target is min scale, which zooms back out.
                boolean isZoomedIn = (zoomView.getZoomScale() != minScale);
                if (!isZoomedIn) {
                    minScale = zoomView.getCurrentState().maxScale / 2;
                }
                ViewUtils.Point postion = getZoomPoint(x, y, minScale, isZoomedIn);
                zoomView.setZoomScale(minScale, postion);
            }

            // Returns the scroll offset that places the tapped point after zooming to scale. x is
            // clamped to plus or minus maxX, and y is left unclamped and is 0 when zooming out.
            private ViewUtils.Point getZoomPoint(float x, float y, double scale, boolean zoomOut) {
                // Right page coordinates are tried first. A negative x means the tap lies left of
                // the right page, so for spreads it is then remapped into the left page.
                Vector pagePos = toPageCoords(rightPageView, x, y);

                int zvWidth = zoomView.getMeasuredWidth();
                int zvHeight = zoomView.getMeasuredHeight();

                // These hold page widths, not padding. Both are used as widths in the formulas
                // below.
                int leftPaddingRight = leftPageView.getWidth();
                int rightPaddingLeft = rightPageView.getWidth();
                int zvPaddingLeft = zoomView.getPaddingLeft();
                int zvPaddingRight = zoomView.getPaddingRight();

                int maxPageWidth = Math.max(leftPaddingRight, rightPaddingLeft);
                int maxZvPadding = Math.max(zvPaddingLeft, zvPaddingRight);

                boolean isLandscape = zvWidth > zvHeight;

                // Centre of the zoom view in its parent's coordinates. When zooming out on a
                // spread it serves as the horizontal reference.
                ViewUtils.Point position = new ViewUtils.Point(zoomView.getX() + zvWidth / 2,
                        zoomView.getY() + zvHeight / 2);
                double maxX;
                double moveX;
                double moveY;

                if (pageCount == 2) {
                    if (pagePos.x < 0) {
                        pagePos = toPageCoords(leftPageView, x, y);
                        // Zooming in on the left page measures from that page's right edge. Width
                        // 500, tap x 100, scale 2 gives (100 - 500) * -2 = 800 before clamping.
                        moveX = (zoomOut ? position.x : (pagePos.x - leftPaddingRight) * -scale);
                        moveY = (zoomOut ? 0 : (pagePos.y - position.y) * -scale);
                    } else {
                        moveX = (zoomOut ? (rightPageView.getX() - position.x) * -1
                                : (pagePos.x + rightPageView.getX() - rightPaddingLeft) * -scale);

                        moveY = (zoomOut ? 0 : (pagePos.y - position.y) * -scale);
                    }

                    // Half of the amount both pages overflow the content width, plus the growth
                    // from zooming. Pages of 400 each, width 1000, no padding, scale 2: (800 -
                    // 1000) / 2 + 400 * 1 = 300. At scale 1 this gives max(0, -100) = 0, so there
                    // is no horizontal shift.
                    if (isLandscape) {
                        maxX = Math.max(0, (leftPaddingRight + rightPaddingLeft -
                                (zvWidth - zvPaddingLeft - zvPaddingRight)) / 2.0
                                + (maxPageWidth + maxZvPadding) * (scale - 1));
                        // In landscape, zooming out always re-centres horizontally, whatever was
                        // computed above.
                        if (zoomOut) {
                            moveX = 0;
                        }
                    } else {
                        // Portrait spreads get half a page width plus the zoom growth of the
                        // content width, with no zero floor.
                        maxX = (maxPageWidth / 2.0 +
                                (zvWidth - zvPaddingLeft) * (scale - 1));
                    }
                } else {
                    // Single-page path: the y offset follows the same rule as for spreads, and x
                    // is measured from the page centre in landscape.
                    moveY = (zoomOut ? 0 : (pagePos.y - position.y) * -scale);

                    if (isLandscape) {
                        moveX = (zoomOut ? 0 : (pagePos.x - rightPaddingLeft / 2.0) * -scale);
                        // Example: page width 600, view width 1000, no padding, scale 2: 300 - 500
                        // + 300 * 1 = 100.
                        maxX = Math.max(0, rightPaddingLeft / 2.0 - (zvWidth / 2.0 - maxZvPadding) +
                                (rightPaddingLeft / 2.0 + maxZvPadding) * (scale - 1));
                    } else {
                        moveX = (zoomOut ? 0 : (pagePos.x - position.x) * -scale);
                        maxX = (zvWidth / 2.0 * (scale - 1));
                    }
                }
                // Clamping keeps the view inside the zoomed content. With moveX 800 and maxX 300
                // the returned x is 300, and with moveX -800 it is -300.
                return new ViewUtils.Point(Math.min(maxX, Math.max(moveX, -maxX)), moveY);
            }

            // A valid link takes precedence over the article id. An article id of -1 means the box
            // has no article, and then the tap does nothing.
            private void boxTapped(ReplicaBox box, IssueIdentifier identifier,
                                   Issue sourceIssue) {
                int articleId = box.getArticleId();
                String url = box.getUrl();
                // The "http" prefix check also accepts "https" URLs.
                if (validUrl(url)) {
                    Analytics.sendExternalUrlOpen(getContext(), sourceIssue, url);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    // When no installed app can handle the link, the failure is only logged and
                    // the tap has no other effect.
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "No app can open " + url, e);
                    }
                } else if (articleId != -1) {
                    Analytics.sendOldArticleOpen(getContext(), sourceIssue, sourceIssue.getArticle(articleId));
                    // Opens the article reader with the item's main issue identifier and the issue
                    // the page came from.
                    ArticleReaderActivity.startActivity((BaseFragmentActivity) getActivity(),
                            identifier, sourceIssue, articleId);
                }
            }
        };
    }

    private ScrollView.MeasureAdapter createZoomViewMeasureAdapter(final int pageCount) {
        // Measures the child unconstrained to learn its natural size, then scales it so its height
        // matches the height ViewUtils.fit returns for the available area.
        return (parent, child, parentWidthMeasureSpec, parentHeightMeasureSpec, size) -> {
            final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            parent.measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int cWidth = child.getMeasuredWidth();
            int cHeight = child.getMeasuredHeight();

            double aspectRatio;
            if (cWidth != 0 && cHeight != 0) {
                aspectRatio = cWidth / (double) cHeight;
                // For spreads the ratio passed to fit is half the child's width-to-height ratio. A
                // 2000x1400 child gives about 1.43, which is halved to about 0.71.
                if (pageCount > 1) {
                    aspectRatio *= .5;
                }
            } else {
                // Before the child has a size, a 2:3 ratio is used so the calculation can still
                // proceed.
                aspectRatio = 2 / 3.0;
            }

            int pWidth = parent.getPaddingLeft() + parent.getPaddingRight();
            int pHeight = parent.getPaddingTop() + parent.getPaddingBottom();
            int availableWidth = View.MeasureSpec.getSize(parentWidthMeasureSpec) - pWidth;
            int availableHeight = View.MeasureSpec.getSize(parentHeightMeasureSpec) - pHeight;

            double fitHeight = ViewUtils.fit(availableWidth, availableHeight, aspectRatio).height;
            // A fitted height of 700 against a child height of 1400 gives scale 0.5, so a
            // 2000x1400 child is reported as 1000x700.
            double scale = fitHeight / (double) cHeight;
            size.set((int) (cWidth * scale), (int) (cHeight * scale));
        };
    }

    private View.OnAttachStateChangeListener createZoomViewOnAttachStateChangeListener(int pageCount) {
        // The click listener is registered only while the zoom view is attached to a window and
        // removed on detach, so taps are dispatched only to attached spreads.
        return new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                TouchEventDispatcher dispatcher = getTouchEventDispatcher();
                if (dispatcher != null) {
                    dispatcher.addClickListener(zoomView, createDoubleClickListener(pageCount));
                }
                // The saved zoom state is applied once and then cleared, so it is not reapplied by
                // this or any other fragment.
                if (savedZoomState != null && savedSinglePageMode ==
                        persistentMember.getItem().isPage()) {
                    zoomView.setCurrentState(savedZoomState);
                    savedZoomState = null;
                }
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                TouchEventDispatcher dispatcher = getTouchEventDispatcher();
                if (dispatcher != null) {
                    dispatcher.removeClickListener(zoomView);
                }
            }

            private TouchEventDispatcher getTouchEventDispatcher() {
                // Returns null when the fragment has no context, for example once it is detached.
                ReplicaActivity activity = (ReplicaActivity) getContext();
                return (activity == null) ? null : activity.getTouchEventDispatcher();
            }
        };
    }

    private ScrollView.OnOverscrollListener createZoomViewOnOverscollListener() {
        // Turns horizontal overscroll inside the zoom view into fake drags of the activity's
        // ViewPager, so swiping past the zoomed edge moves to neighbouring pages.
        return new ScrollView.OnOverscrollListener() {
            public boolean overscrollStarted = false;
            public double prevOverscroll = 0;

            @Override
            public void onOverscrollX(ScrollView.OverscrollInfo info) {
                ViewPager viewPager = getViewPagerFromParent();
                if (viewPager == null) return;
                // Overscroll without an active drag, such as settling after release, ends any fake
                // drag that is in progress.
                if (!zoomView.isDragging()) {
                    endFakeDrag(viewPager);
                    return;
                }

                double overscroll = info.getRawOverscroll();

                // The raw value is cumulative over the gesture, so the previous raw value is
                // subtracted to get a delta. Raw values 30 then 45 drag by 30 and then by 15.
                if (overscrollStarted) {
                    overscroll -= prevOverscroll;
                } else {
                    overscrollStarted = true;
                }

                PagerAdapter adapter = viewPager.getAdapter();
                int pageTotal = (adapter == null) ? 0 : adapter.getCount();
                // Blocks the drag past the ends. Negative overscroll, meaning towards the next
                // page, stops once the current item reaches the count, and positive overscroll
                // stops at item 0.
                if ((overscroll < 0 && viewPager.getCurrentItem() >= pageTotal) ||
                        (overscroll > 0 && viewPager.getCurrentItem() == 0)) {
                    endFakeDrag(viewPager);
                    // Resetting to 0 while blocked means the next allowed event drags by its full
                    // raw value.
                    prevOverscroll = 0;
                } else {
                    prevOverscroll = info.getRawOverscroll();

                    // fakeDragBy throws if no fake drag is active, so one is begun first. Any
                    // failure is logged and the event is dropped.
                    try {
                        if (!viewPager.isFakeDragging()) viewPager.beginFakeDrag();
                        viewPager.fakeDragBy((float) (overscroll));
                    } catch (Exception e) {
                        Log.w(TAG, e.getMessage(), e);
                    }
                }
            }

            @Override
            public void onOverscrollXEnd() {
                // Clearing the flag makes the next gesture's first raw value count in full rather
                // than as a delta.
                overscrollStarted = false;
                ViewPager viewPager = getViewPagerFromParent();
                endFakeDrag(viewPager);
            }

            @Override
            public void onOverscrollY(ScrollView.OverscrollInfo info) {
            }

            @Override
            public void onOverscrollYEnd() {

            }
        };
    }

    private ScrollView.OnScrollListener createZoomViewOnScrollListener() {
        // While scrolling, the visible pages are redrawn and the root is re-laid out. Media
        // loading waits until scrolling stops.
        return new ScrollView.OnScrollListener() {
            @Override
            public void onScroll(ScrollTracker.ScrollPosInfo info) {
                if (leftPageView.getVisibility() == View.VISIBLE) leftPageView.invalidate();
                if (rightPageView.getVisibility() == View.VISIBLE) rightPageView.invalidate();
                root.requestLayout();
            }

            @Override
            public void onScrollStart(ScrollTracker.ScrollPosInfo info) {
            }

            @Override
            public void onScrollEnd(ScrollTracker.ScrollPosInfo info) {
                if (leftPageView.getVisibility() == View.VISIBLE) leftPageView.loadMedia();
                if (rightPageView.getVisibility() == View.VISIBLE) rightPageView.loadMedia();
            }

            @Override
            public void onScrollSpeedLimitExceededX(double velocity) {
                ReplicaActivity activity = (ReplicaActivity) getActivity();
                if (activity == null) return;

                ViewPager viewPager = activity.getViewPager();
                // A fling turns the page only when this fragment is the pager's current item.
                // Negative velocity turns to the next page, and positive velocity to the previous
                // one.
                if (viewPager.getCurrentItem() == persistentMember.getItemPosition()) {
                    if (velocity < 0) {
                        activity.turnNextPage();
                    } else {
                        activity.turnPreviousPage();
                    }
                }
            }

            @Override
            public void onScrollSpeedLimitExceededY(double velocity) {
            }
        };
    }

    private ZoomView.OnZoomListener createZoomViewOnZoomListener() {
        return new ZoomView.OnZoomListener() {
            @Override
            public void onZoom(double scale) {
                root.requestLayout();
                if (leftPageView.getVisibility() == View.VISIBLE) leftPageView.invalidate();
                if (rightPageView.getVisibility() == View.VISIBLE) rightPageView.invalidate();
            }

            @Override
            public void onZoomStart(double scale) {
                root.requestLayout();
                if (leftPageView.getVisibility() == View.VISIBLE) leftPageView.invalidate();
                if (rightPageView.getVisibility() == View.VISIBLE) rightPageView.invalidate();
            }

            @Override
            public void onZoomEnd(double scale) {
                // Ending a zoom above scale 2 for the first time counts as reading the item and
                // sends the analytics read event.
                if (scale > 2 && !zoomedOnce) {
                    ReplicaAdapter.Item item = persistentMember.getItem();
                    ReplicaActivity activity = (ReplicaActivity) getActivity();
                    if (activity != null) {
                        activity.sendAnalyticsIssueReadEvent(item);
                    }
                    zoomedOnce = true;
                }
                // Media loads for visible pages only after the zoom ends, not on every zoom step.
                if (leftPageView.getVisibility() == View.VISIBLE) leftPageView.loadMedia();
                if (rightPageView.getVisibility() == View.VISIBLE) rightPageView.loadMedia();
                root.requestLayout();
            }
        };
    }

    private void endFakeDrag(ViewPager viewPager) {
        // Accepts null, and skips the call when no fake drag is active.
        if (viewPager != null && viewPager.isFakeDragging()) {
            viewPager.endFakeDrag();
        }
    }

    private MagicLayout getReplicaLayout() {
        ReplicaActivity activity = (ReplicaActivity) getActivity();
        if (activity == null) {
            return null;
        } else {
            return activity.getReplicaLayout();
        }
    }

    private ViewPager getViewPagerFromParent() {
        ReplicaActivity activity = (ReplicaActivity) getActivity();
        if (activity == null) {
            return null;
        } else {
            return activity.getViewPager();
        }
    }

    /**
     * Creates the fragment and runs init, which sets up the persistent member before any view
     * exists.
     */
    public static ReplicaSpreadFragment newInstance(ReplicaAdapter.Item item, int scrollPosition) {
        ReplicaSpreadFragment fragment = new ReplicaSpreadFragment();
        fragment.init(item, scrollPosition);
        return fragment;
    }

    private void resetPadding() {
        // Nothing happens until both page views exist.
        if (leftPageView == null || rightPageView == null) {
            return;
        }
        // If either page is hidden, as for a single page, no seam gap is added.
        if (leftPageView.getVisibility() == View.GONE || rightPageView.getVisibility() == View.GONE) {
            leftPageView.setPadding(0, 0, 0, 0);
            rightPageView.setPadding(0, 0, 0, 0);
            return;
        }

        int padding = Math.max(leftPageView.getPageHeight(), rightPageView.getPageHeight());
        padding = Math.max(0, padding);
        // The gap on each side of the seam scales with the taller page, and ceil keeps any
        // positive height at one pixel or more. A height of 4000 gives 3, and a height of 1000
        // gives 1.
        padding = (int) Math.ceil(padding * .00075);
        leftPageView.setPadding(0, 0, padding, 0);
        rightPageView.setPadding(padding, 0, 0, 0);
    }

    private void setArticleBoxesVisible(boolean visible) {
        if (leftPageView != null) leftPageView.setArticleBoxesVisible(visible);
        if (rightPageView != null) rightPageView.setArticleBoxesVisible(visible);
    }

    /**
     * Becoming visible is applied 100 ms later on the view's queue, while becoming hidden is
     * applied at once. Null views are skipped.
     */
    private void setVisibleToUser(final ReplicaPageView replicaPageView, final boolean visibleToUser) {
        if (replicaPageView != null) {
            if (visibleToUser) {
                replicaPageView.postDelayed(() -> {
                    replicaPageView.setVisibleToUser(visibleToUser);
                }, 100);
            } else {
                replicaPageView.setVisibleToUser(visibleToUser);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupZoomView(int pageCount) {
        zoomView.setMeasureAdapter(createZoomViewMeasureAdapter(pageCount));
        zoomView.addOnScrollListener(createZoomViewOnScrollListener());
        zoomView.setOnOverscrollListener(createZoomViewOnOverscollListener());
        zoomView.setOnZoomListener(createZoomViewOnZoomListener());
        zoomView.addOnAttachStateChangeListener(createZoomViewOnAttachStateChangeListener(pageCount));
        // Whenever the zoom view's bounds change, the stored left or right scroll edge is applied
        // again. Any other stored value leaves the scroll untouched.
        zoomView.addOnLayoutChangeListener((View v, int left, int top, int right,
                                            int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) -> {
            if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                // 101 = scrolled to the left, 102 = scrolled to the right
                if (persistentMember.getScrollPosition() == ReplicaPersistentMember.SCROLL_POS_LEFT) {
                    scrollToLeft();
                } else if (persistentMember.getScrollPosition() == ReplicaPersistentMember.SCROLL_POS_RIGHT) {
                    scrollToRight();
                }
            }
        });
        zoomView.setOnTouchListener((View v, MotionEvent event) -> {
            // On touch down while the activity reports scrolling, a fake drag is begun and
            // immediately ended on the pager. The listener consumes ACTION_DOWN unless no pager is
            // found, and passes every other action on.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ReplicaActivity activity = (ReplicaActivity) getActivity();
                if (activity != null && activity.isScrolling()) {
                    ViewPager viewPager = getViewPagerFromParent();
                    if (viewPager == null) return false;
                    if (!viewPager.isFakeDragging()) viewPager.beginFakeDrag();
                    viewPager.endFakeDrag();
                }
                return true;
            }
            return false;
        });
    }

    /**
     * Converts a point from zoom view coordinates into the given page view's coordinates.
     */
    private Vector toPageCoords(ReplicaPageView view, double x, double y) {
        float[] vector = new float[]{(float) x, (float) y};
        ViewUtils.toDescendantCoords(vector, zoomView, view);
        return new Vector(vector[0], vector[1]);
    }

    private boolean validUrl(String url) {
        return url != null && (url.startsWith("http") || url.startsWith("https"));
    }

    // Returns 101 when scrolled to the left, 102 when scrolled to the right
    public int estimateCurrentScrollPos() {
        // A scroll x at or right of the bounds centre maps to the left constant, matching
        // scrollToLeft, which sets x to bounds.right.
        RectF scrollBounds = zoomView.getScrollBounds();
        double centerX = scrollBounds.centerX();
        if (zoomView.getScrollPos().x - centerX >= 0) {
            return ReplicaPersistentMember.SCROLL_POS_LEFT;
        } else {
            return ReplicaPersistentMember.SCROLL_POS_RIGHT;
        }
    }

    @Override
    public void finalize() {
        PersistentDataCache.removeMember(this);
    }

    /**
     * Any failure is logged and swallowed, which can leave persistentMember null. onCreateView
     * then returns the bare layout.
     */
    public void init(ReplicaAdapter.Item item, int scrollPosition) {
        try {
            // The member is looked up by main issue identifier, position and page flag, then the
            // current item and scroll edge are written into it.
            persistentMember = ReplicaPersistentMember.fromId(item.getMainIssueIdentifier(), item.getPosition(), item.isPage());
            persistentMember.setItem(item);
            persistentMember.setScrollPosition(scrollPosition);
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * Requires the page views from onCreateView, and redraws both without checking their
     * visibility.
     */
    public void invalidatePageViews() {
        leftPageView.invalidate();
        rightPageView.invalidate();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        root.requestLayout();
        // Article boxes start hidden.
        setArticleBoxesVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View view = inflater.inflate(R.layout.fragment_replica_spread, container, false);
            root = view.findViewById(R.id.replica_spread_root_layout);
            zoomView = view.findViewById(R.id.zoom_view);
            leftPageView = view.findViewById(R.id.left_image_view);
            rightPageView = view.findViewById(R.id.right_image_view);

            // The bundle is consulted only when init did not run or failed.
            if (persistentMember == null && savedInstanceState != null) {
                persistentMember = ReplicaPersistentMember.fromBundle(savedInstanceState);
            }

            // Without a member or an item, the inflated layout is returned without page setup,
            // listeners or downloads.
            if (persistentMember == null) {
                return view;
            }

            ReplicaAdapter.Item item = persistentMember.getItem();
            if (item == null) {
                return view;
            }

            // Single pages keep a count of 1, while spreads take their count from the spread.
            int pageCount = 1;
            if (item.isPage()) {
                ReplicaPage page = item.getPage();
                leftPageView.init(item.getSourceIssue().getIdentifier(),
                        getReplicaLayout(), root, page, page.getImageMedia(), (ProgressBar) root.findViewById(R.id.left_image_progress));
                // In single-page mode the right view is initialised with no page and no media.
                rightPageView.init(item.getSourceIssue().getIdentifier(),
                        getReplicaLayout(), root, null, null, (ProgressBar) root.findViewById(R.id.right_image_progress));
            } else if (item.isSpread()) {
                ReplicaSpread spread = item.getSpread();
                pageCount = spread.getPageCount();
                leftPageView.init(item.getSourceIssue().getIdentifier(),
                        getReplicaLayout(), root, spread.getLeftPage(), spread.getLeftPageImageMedia(),
                        (ProgressBar) root.findViewById(R.id.left_image_progress));
                rightPageView.init(item.getSourceIssue().getIdentifier(),
                        getReplicaLayout(), root, spread.getRightPage(), spread.getRightPageImageMedia(),
                        (ProgressBar) root.findViewById(R.id.right_image_progress));
            }

            // Each page view is given the fragment's current visibility hint immediately, without
            // the 100 ms delay.
            leftPageView.setVisibleToUser(getUserVisibleHint());
            rightPageView.setVisibleToUser(getUserVisibleHint());

            setupZoomView(pageCount);

            // Padding depends on the page heights and visibility set by init, so it is computed
            // afterwards.
            resetPadding();
            setArticleBoxesVisible(false);

            if (item.isPage()) {
                // The download callback passes each fetched media to both page views.
                IssueDownloadService.downloadReplicaPage(item.getSourceIssue(), item.getPage(), false,
                        media -> {
                            leftPageView.onMediaFetched(media);
                            rightPageView.onMediaFetched(media);
                        });
            } else {
                IssueDownloadService.downloadReplicaSpread(item.getSourceIssue(), item.getSpread(), false,
                        media -> {
                            leftPageView.onMediaFetched(media);
                            rightPageView.onMediaFetched(media);
                        });
            }
            return view;
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        leftPageView.destroy();
        rightPageView.destroy();
        System.gc();
        // Cleared only after the page views have been destroyed.
        persistentMember = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        setArticleBoxesVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables box taps, for example after returning from an opened article or link.
        hasClickedBox = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the fragment visible to the user writes the static zoom state, so neighbouring
        // pages do not overwrite it.
        if (getUserVisibleHint()) {
            savedZoomState = zoomView.getCurrentState();
        }
        // Writes the persistent member into the bundle that onCreateView reads back.
        persistentMember.saveInstanceState(outState);
        outState.clear();
    }

    @Override
    public void onStop() {
        super.onStop();
        setArticleBoxesVisible(false);
        if (zoomView == null) {
            return;
        }
        // Stopping resets the zoom to min scale at point (0, 0), so the page reopens fully zoomed
        // out.
        double minScale = zoomView.getCurrentState().minScale;
        if (zoomView.getZoomScale() != minScale) {
            zoomView.setZoomScale(minScale, new ViewUtils.Point(0, 0));
        }
    }

    public void scrollToLeft() {
        // The edge is stored first so later layout changes re-apply it. Setting x to bounds.right
        // corresponds to the left constant.
        persistentMember.setScrollPosition(ReplicaPersistentMember.SCROLL_POS_LEFT);
        RectF bounds = zoomView.getScrollBounds();
        zoomView.setScrollPos(bounds.right, zoomView.getScrollPos().y);
    }

    public void scrollToRight() {
        // Stores the right edge and sets x to bounds.left, the counterpart of scrollToLeft.
        persistentMember.setScrollPosition(ReplicaPersistentMember.SCROLL_POS_RIGHT);
        RectF bounds = zoomView.getScrollBounds();
        zoomView.setScrollPos(bounds.left, zoomView.getScrollPos().y);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // This can run before onCreateView, when both page views are still null. setVisibleToUser
        // skips null views.
        super.setUserVisibleHint(isVisibleToUser);
        setVisibleToUser(leftPageView, isVisibleToUser);
        setVisibleToUser(rightPageView, isVisibleToUser);
    }
}
