/*
 * Lays out child views inside a padded view port and moves them by setting their translation from
 * a ScrollTracker, which owns touch handling, scroll position, content scale and overscroll
 * bounce. onMeasure measures each non-GONE child through the MeasureAdapter, stores its size in
 * childSizes and gives the tracker the largest padded extent as the content size. onLayout then
 * places each child by Gravity from those stored sizes and sets its pivot from the gravity anchor.
 * Touch events go straight to the tracker, whose scroll callbacks translate the children and then
 * notify the overscroll listener and the registered scroll listeners. childSizes is filled by the
 * hierarchy listener installed in the constructor, so a child must be added through the ViewGroup
 * before it is measured.
 */
package se.synenia.media.reader.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import se.synenia.media.reader.R;
import se.synenia.media.reader.utils.IndefiniteAnimator;
import se.synenia.media.reader.utils.ScrollTracker;
import se.synenia.media.reader.utils.ViewUtils;

/**
 * Scrolls content that is larger than the view port, with overscrolling, content scaling and
 * gravity alignment.
 * <p>
 * Child views are measured through a {@link MeasureAdapter}, which can be replaced with
 * {@link #setMeasureAdapter(MeasureAdapter)}.
 */
public class ScrollView extends ViewGroup implements Iterable<View> {

    private static final String TAG = ScrollView.class.getSimpleName();

    /* ***********************************************************************************************************************
     * LISTENERS
     * ********************************************************************************************************************* */

    /**
     * Listener for different scrolling events.
     */
    public interface OnScrollListener {

        /**
         * Called when the scrolling ends.
         */
        void onScrollEnd(ScrollTracker.ScrollPosInfo scrollPosInfo);

        /**
         * Called when content is being scrolled.
         */
        void onScroll(ScrollTracker.ScrollPosInfo scrollPosInfo);

        /**
         * Called when scrolling speed limit is exceeded on the x axis.
         */
        void onScrollSpeedLimitExceededX(double speed);

        /**
         * Called when scrolling speed limit is exceeded on the y axis.
         */
        void onScrollSpeedLimitExceededY(double speed);

        /**
         * Called when scrolling starts.
         */
        void onScrollStart(ScrollTracker.ScrollPosInfo scrollPosInfo);
    }

    /* ***********************************************************************************************************************
     * INTERFACES
     * ********************************************************************************************************************* */

    /**
     * Adapter for customized measuring.
     */
    public interface MeasureAdapter {

        /**
         * Must measure child and write its resulting width and height into childSize, which
         * onMeasure reuses as one buffer for every child before storing the values per child; the
         * default adapter built in the constructor follows this pattern.
         */
        void measureChild(ScrollView scrollView, View child, int parentWidthSpec, int parentHeightSpec, ViewUtils.Size childSize);
    }

    /* ***********************************************************************************************************************
     * MEMBERS
     * ********************************************************************************************************************* */

    /** Children measured size.  */
    private ViewUtils.Size measuredSize = new ViewUtils.Size();

    /** All scroll listeners. */
    private final List<OnScrollListener> onScrollListeners = new ArrayList<>();

    /** Additional animation processor that has no time limit. */
    private final IndefiniteAnimator animator;

    /** Maps child views to their measured sizes. */
    private Map<View, ViewUtils.Size> childSizes = new HashMap<>();

    /** Maximum scroll on X axis beyond content bounds. */
    private int overscrollLimitX;

    /** Maximum scroll on Y axis beyond content bounds. */
    private int overscrollLimitY;

    /**
     * Reused buffer for
     * {@link ViewUtils#getMargins(android.view.View, se.synenia.media.reader.utils.ViewUtils.Margins)}
     */
    private ViewUtils.Margins margins = new ViewUtils.Margins();

    /** Controls scrolling behavior. */
    private ScrollTracker scrollTracker;

    /** Alignment of the child views inside the view port. */
    private Gravity gravity;

    /** Used for measuring children. */
    private MeasureAdapter measureAdapter;

    /** Used for overscroll callback. */
    private OnOverscrollListener onOverscrollListener;

    /* ***********************************************************************************************************************
     * CONSTRUCTORS
     * ********************************************************************************************************************* */

    public ScrollView(Context context) {
        // Delegates with no attributes, so every styled value falls back to its default in the
        // three-argument constructor.
        this(context, null);
    }

    public ScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Views without an id have no resource name
        String resourceName = getId() != NO_ID ? context.getResources().getResourceName(getId()) : "";

        // Created before the tracker because the tracker takes it as its animation driver.
        animator = new IndefiniteAnimator("ScrollView[" + resourceName + "]");

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ScrollView);

        // Orientation and gravity are used below as ordinals into their enums, so an attribute
        // value outside an enum's range throws ArrayIndexOutOfBoundsException during construction.
        int orientation = ta.getInt(2, 0);
        // The default of 1 maps to MEDIUM in the switch below.
        int bounceStiffness = ta.getInt(0, 1);
        overscrollLimitX = ta.getDimensionPixelSize(3, 0);
        overscrollLimitY = ta.getDimensionPixelSize(4, 0);
        gravity = Gravity.values()[ta.getInt(1, 0)];

        // Recycled only after every attribute has been read; the TypedArray must not be used after
        // this.
        ta.recycle();

        ScrollTracker.Orientation orientationEnum = ScrollTracker.Orientation.values()[orientation];
        ScrollTracker.BounceStiffness bounceEnum;
        // Maps 0 to SOFT and 2 to HARD; 1, the default, and any other value fall through to
        // MEDIUM.
        switch (bounceStiffness) {
            case 0:
                bounceEnum = ScrollTracker.BounceStiffness.SOFT;
                break;
            case 2:
                bounceEnum = ScrollTracker.BounceStiffness.HARD;
                break;
            default:
                bounceEnum = ScrollTracker.BounceStiffness.MEDIUM;
                break;
        }

        // The gravity anchor serves both as the tracker's scale anchor and, in onLayout, as each
        // child's pivot, so view scaling and tracker scaling share one anchor.
        ViewUtils.Point scaleAnchor = gravity.getAnchor();

        // The tracker reads the view's size through the provider each time it needs it, rather
        // than holding a fixed value.
        scrollTracker = new ScrollTracker(orientationEnum,
                overscrollLimitX,
                overscrollLimitY,
                scaleAnchor.x,
                scaleAnchor.y,
                bounceEnum,
                animator,
                new ScrollTracker.ViewInfoProvider() {

                    @Override
                    public View getView() {
                        return ScrollView.this;
                    }

                    @Override
                    public ViewUtils.Size getViewSize() {
                        // Builds a new Size from the current width and height on every call, so it
                        // reports 0 x 0 before the first layout.
                        return new ViewUtils.Size(getWidth(), getHeight());
                    }
                });

        scrollTracker.setScrollListener(new ScrollTracker.ScrollListener() {

            // Records whether the previous update was overscrolled on each axis, so that an end
            // callback is sent only on the first update after overscroll stops.
            public boolean hadOverscrollX = false;

            public boolean hadOverscrollY = false;

            @Override
            public void onScrollEnd(ScrollTracker.ScrollPosInfo scrollPosInfo) {
                // Listeners are iterated with the ArrayList iterator, so adding or removing a
                // listener from inside any of these callbacks throws
                // ConcurrentModificationException.
                for (OnScrollListener listener : onScrollListeners) {
                    listener.onScrollEnd(scrollPosInfo);
                }
            }

            @Override
            public void onScrollPosUpdated(final ScrollTracker.ScrollPosInfo scrollPosInfo) {
                final ViewUtils.Point scrollPos = scrollPosInfo.getScrollPos();

                //Publish overscroll callbacks
                OverscrollInfo overscrollInfoX = null;
                OverscrollInfo overscrollInfoY = null;
                boolean singleOverscrollEndXCall = false;
                boolean singleOverscrollEndYCall = false;

                // While overscrolled on X, an info object is built whose getters read the limit
                // and the captured scrollPosInfo on each call.
                if (scrollPosInfo.hasOverscrolledX()) {
                    hadOverscrollX = true;
                    overscrollInfoX = new OverscrollInfo() {
                        @Override
                        public double getMaxOverscroll() {
                            return overscrollLimitX;
                        }

                        @Override
                        public double getOverscroll() {
                            return scrollPosInfo.getOverscroll().x;
                        }

                        @Override
                        public double getRawOverscroll() {
                            return scrollPosInfo.getRawOverscroll().x;
                        }
                    };
                } else if (hadOverscrollX) {
                    // First update without X overscroll after some: the flag is cleared and
                    // onOverscrollXEnd becomes due; later updates without overscroll send nothing.
                    hadOverscrollX = false;
                    singleOverscrollEndXCall = true;
                }
                if (scrollPosInfo.hasOverscrolledY()) {
                    hadOverscrollY = true;
                    overscrollInfoY = new OverscrollInfo() {
                        @Override
                        public double getMaxOverscroll() {
                            return overscrollLimitY;
                        }

                        @Override
                        public double getOverscroll() {
                            return scrollPosInfo.getOverscroll().y;
                        }

                        @Override
                        public double getRawOverscroll() {
                            return scrollPosInfo.getRawOverscroll().y;
                        }
                    };
                } else if (hadOverscrollY) {
                    // Same one-shot end logic as on the X axis.
                    hadOverscrollY = false;
                    singleOverscrollEndYCall = true;
                }

                // The children are translated in this loop, and the overscroll callbacks are
                // issued once afterwards, whatever the number of visible children.
                for (View child : ScrollView.this) {
                    // GONE children keep their last translation; only children that take part in
                    // layout follow the scroll position.
                    if (child.getVisibility() == GONE) {
                        continue;
                    }

                    //Translation should be used with child views
                    child.setTranslationX((float) scrollPos.x);
                    // Every visible child gets the same offset, the tracker's scroll position, so
                    // the children move together while their layout positions from onLayout stay
                    // unchanged.
                    child.setTranslationY((float) scrollPos.y);
                }

                // Sent after the children have moved. For each axis, either the ongoing overscroll
                // or its one-shot end is reported, never both in one update.
                if (onOverscrollListener != null) {
                    if (overscrollInfoX != null) {
                        onOverscrollListener.onOverscrollX(overscrollInfoX);
                    } else if (singleOverscrollEndXCall){
                        onOverscrollListener.onOverscrollXEnd();
                    }
                    if (overscrollInfoY != null) {
                        onOverscrollListener.onOverscrollY(overscrollInfoY);
                    } else if (singleOverscrollEndYCall) {
                        onOverscrollListener.onOverscrollYEnd();
                    }
                }

                // General scroll listeners are told last, after translation and the overscroll
                // callbacks.
                for (OnScrollListener listener : onScrollListeners) {
                    listener.onScroll(scrollPosInfo);
                }
            }

            // Speed events are forwarded unchanged to every registered listener under the
            // interface's limit-named methods.
            @Override
            public void onScrollSpeedThresholdExceededX(double speed) {
                for (OnScrollListener listener : onScrollListeners) {
                    listener.onScrollSpeedLimitExceededX(speed);
                }
            }

            @Override
            public void onScrollSpeedThresholdExceededY(double speed) {
                for (OnScrollListener listener : onScrollListeners) {
                    listener.onScrollSpeedLimitExceededY(speed);
                }
            }

            @Override
            public void onScrollStart(ScrollTracker.ScrollPosInfo scrollPosInfo) {
                // A new scroll seeds the flags from its first position, so an overscroll that
                // already exists when the gesture starts still produces a single end callback
                // later.
                hadOverscrollX = scrollPosInfo.hasOverscrolledX();
                hadOverscrollY = scrollPosInfo.hasOverscrolledY();

                for (OnScrollListener listener : onScrollListeners) {
                    listener.onScrollStart(scrollPosInfo);
                }
            }
        });

        // Default adapter: builds the child's specs from its own layout params against the sizes
        // of the parent's specs, ignoring the parent's spec modes and the child's margins.
        measureAdapter = (scrollView, child, parentWidthSpec, parentHeightSpec, childSize) -> {
            int width = MeasureSpec.getSize(parentWidthSpec);
            int height = MeasureSpec.getSize(parentHeightSpec);

            int widthPadding = scrollView.getPaddingLeft() + scrollView.getPaddingRight();
            int heightPadding = scrollView.getPaddingTop() + scrollView.getPaddingBottom();

            LayoutParams lp = child.getLayoutParams();

            int preformedWidthSpec;

            // A fixed size is measured exactly; WRAP_CONTENT is unbounded, so the child may grow
            // past the view port and scroll; any other value, such as MATCH_PARENT, is capped at
            // the parent size minus padding, so a 1080 spec with 20 + 20 padding gives AT_MOST
            // 1040.
            if (lp.width >= 0) {
                preformedWidthSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
            } else if (lp.width == LayoutParams.WRAP_CONTENT) {
                preformedWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            } else {
                preformedWidthSpec = MeasureSpec.makeMeasureSpec(width - widthPadding, MeasureSpec.AT_MOST);
            }

            int preformedHeightSpec;

            // Height follows the same three cases as width.
            if (lp.height >= 0) {
                preformedHeightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
            } else if (lp.height == LayoutParams.WRAP_CONTENT) {
                preformedHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            } else {
                preformedHeightSpec = MeasureSpec.makeMeasureSpec(height - heightPadding, MeasureSpec.AT_MOST);
            }

            child.measure(preformedWidthSpec, preformedHeightSpec);
            // The result goes back through the caller's buffer rather than being returned.
            childSize.set(child.getMeasuredWidth(), child.getMeasuredHeight());
        };

        // Keeps childSizes in step with the children: an added child gets an empty Size that
        // onMeasure fills, and a removed child's entry is dropped. onMeasure and onLayout look up
        // every non-GONE child here, and ViewGroup keeps only one hierarchy listener, so this
        // listener must stay installed.
        setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View view, View children) {
                childSizes.put(children, new ViewUtils.Size());
            }

            @Override
            public void onChildViewRemoved(View view, View children) {
                childSizes.remove(children);
            }
        });
    }

    /* ***********************************************************************************************************************
     * PUBLIC AND PUBLIC-PROTECTED METHODS
     * ********************************************************************************************************************* */

    /**
     * Adds a scroll listener.
     */
    public void addOnScrollListener(OnScrollListener onScrollListener) {
        // Duplicates are not checked, so a listener added twice is called twice per event.
        onScrollListeners.add(onScrollListener);
    }

    /** @inheritDoc */
    @Override
    public boolean checkLayoutParams(LayoutParams p) {
        // Only MarginLayoutParams are accepted, because margins are read from each child during
        // measure and layout.
        return p instanceof MarginLayoutParams;
    }

    /** @inheritDoc */
    @Override
    public LayoutParams generateDefaultLayoutParams() {
        // Children added without params fill the parent both ways, which the default adapter caps
        // at the padded parent size.
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /** @inheritDoc */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    /** @inheritDoc */
    @Override
    public LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    /**
     * Returns the animator driving the scrolling.
     */
    public IndefiniteAnimator getAnimator() {
        return animator;
    }

    /**
     * Returns the current content alignment.
     */
    public Gravity getGravity() {
        return gravity;
    }

    /**
     * Returns the content's scroll boundaries.
     */
    public RectF getScrollBounds() {
        return scrollTracker.getScrollBounds();
    }

    /**
     * Returns the current scroll position.
     */
    public ViewUtils.Point getScrollPos() {
        // Reads the tracker's current position info; after each position update the children carry
        // this same offset as their translation.
        return scrollTracker.getScrollPosInfo().getScrollPos();
    }

    /**
     * Returns the scroll tracker.
     */
    public ScrollTracker getScrollTracker() {
        return scrollTracker;
    }

    /**
     * @see ScrollTracker#queryStableScrollPos()
     */
    public ViewUtils.Point getStableScrollPos() {
        return scrollTracker.queryStableScrollPos().getScrollPos();
    }

    /**
     * @see ScrollTracker#queryStableScrollPosAfterScale(double, double, double, double)
     */
    public ViewUtils.Point getStableScrollPosAfterScale(double contentScaleX,
                                                        double contentScaleY,
                                                        double anchorOffsetX,
                                                        double anchorOffsetY)
    {
        return scrollTracker.queryStableScrollPosAfterScale(contentScaleX, contentScaleY, anchorOffsetX, anchorOffsetY).getScrollPos();
    }

    /**
     * Returns whether the content is currently being dragged.
     */
    public boolean isDragging() {
        return scrollTracker.isDragging();
    }

    /** @inheritDoc */
    @Override
    public Iterator<View> iterator() {
        return new ChildIterator(this);
    }

    /** @inheritDoc */
    @Override
    public void measureChild(View child, int parentWidthSpec, int parentHeightSpec) {
        // Overridden to widen access to public, so code such as a MeasureAdapter can use the
        // standard ViewGroup measurement.
        super.measureChild(child, parentWidthSpec, parentHeightSpec);
    }

    /** @inheritDoc */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children are placed inside the box spanned by the padding; scrolling is applied through
        // translation, not here.
        ViewUtils.Point scaleAnchor = gravity.getAnchor();

        // paddingRight and paddingBottom hold the right and bottom edges of that box as
        // coordinates, not padding widths.
        final int paddingLeft = getPaddingLeft() + margins.left;
        final int paddingTop = getPaddingTop() + margins.top;
        final int paddingRight = getWidth() - getPaddingRight() - margins.right;
        final int paddingBottom = getHeight() - getPaddingBottom() - margins.bottom;

        for (View view : this) {
            if (view.getVisibility() == GONE) {
                continue;
            }

            ViewUtils.getMargins(view, margins);

            // Uses the size recorded in onMeasure, not the child's current measured size; a child
            // missing from childSizes throws NullPointerException here.
            ViewUtils.Size viewSize = childSizes.get(view);
            int viewLeft = paddingLeft;
            int viewTop = paddingTop;
            // Every child starts at the top-left of the box; the switch moves it for the other
            // gravities.
            int viewRight = viewLeft + viewSize.width;
            int viewBottom = viewTop + viewSize.height;

            switch (gravity) {
                case TOP_LEFT:
                    //Fall-through
                default:
                    break;

                case TOP_CENTER:
                    // Centering averages the box edges less the child width, with integer
                    // division: edges 10 and 1070 with width 500 give (10 + 1070 - 500) / 2 = 290,
                    // so the child spans 290 to 790; a child wider than the box starts before the
                    // box edge.
                    viewLeft = (viewLeft + paddingRight - viewSize.width) / 2;
                    viewRight = viewLeft + viewSize.width;
                    break;

                case TOP_RIGHT:
                    // Right-aligned: right edge 1070 and width 500 give a left edge of 570.
                    viewLeft = paddingRight - viewSize.width;
                    viewRight = viewLeft + viewSize.width;
                    break;

                case CENTER_LEFT:
                    // Vertical centering uses the same averaging as the horizontal case, on the
                    // top and bottom edges.
                    viewTop = (viewTop + paddingBottom - viewSize.height) / 2;
                    viewBottom = viewTop + viewSize.height;
                    break;

                case CENTER:
                    viewLeft = (viewLeft + paddingRight - viewSize.width) / 2;
                    viewRight = viewLeft + viewSize.width;
                    viewTop = (viewTop + paddingBottom - viewSize.height) / 2;
                    viewBottom = viewTop + viewSize.height;
                    break;

                case CENTER_RIGHT:
                    viewLeft = paddingRight - viewSize.width;
                    viewRight = viewLeft + viewSize.width;
                    viewTop = (viewTop + paddingBottom - viewSize.height) / 2;
                    viewBottom = viewTop + viewSize.height;
                    break;

                case BOTTOM_LEFT:
                    // Bottom-aligned: the child's bottom sits on the box's bottom edge.
                    viewTop = paddingBottom - viewSize.height;
                    viewBottom = viewTop + viewSize.height;
                    break;

                case BOTTOM_CENTER:
                    viewLeft = (viewLeft + paddingRight - viewSize.width) / 2;
                    viewRight = viewLeft + viewSize.width;
                    viewTop = paddingBottom - viewSize.height;
                    viewBottom = viewTop + viewSize.height;
                    break;

                case BOTTOM_RIGHT:
                    viewLeft = paddingRight - viewSize.width;
                    viewRight = viewLeft + viewSize.width;
                    viewTop = paddingBottom - viewSize.height;
                    viewBottom = viewTop + viewSize.height;
                    break;
            }

            view.layout(viewLeft, viewTop, viewRight, viewBottom);

            // The pivot is the anchor fraction times the laid-out size; an anchor x of 0.5 on a
            // 500-wide child gives a pivot of 250, so setContentScale scales the child around the
            // anchor the tracker uses.
            view.setPivotX((float) (view.getWidth() * scaleAnchor.x));
            view.setPivotY((float) (view.getHeight() * scaleAnchor.y));
        }
    }

    /** @inheritDoc */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Padding is added once to the content extent, not once per child.
        int paddingX = getPaddingLeft() + getPaddingRight();
        int paddingY = getPaddingTop() + getPaddingBottom();
        int contentWidth = 0;
        int contentHeight = 0;

        // Children overlap rather than sit side by side, so the content size is the largest child
        // on each axis, not the sum.
        for (View view : this) {
            if (view.getVisibility() == GONE) {
                continue;
            }

            // Margins are read before measuring, so the extent below adds this child's own
            // margins.
            ViewUtils.getMargins(view, margins);

            // The adapter writes into the shared measuredSize buffer; the values are then set on
            // this child's entry for onLayout.
            measureAdapter.measureChild(this,
                    view,
                    widthMeasureSpec,
                    heightMeasureSpec,
                    measuredSize);

            // A child without a childSizes entry throws NullPointerException here.
            childSizes.get(view).set(measuredSize);

            // The running extent is the larger of the previous extent and this child's size plus
            // its margins. A child of 300 with 20 of margins gives max(0, 300 + 20) = 320. A next
            // child of 200 with 20 gives max(320, 220) = 320.
            contentWidth = Math.max(contentWidth, measuredSize.width + margins.getX());
            contentHeight = Math.max(contentHeight, measuredSize.height + margins.getY());
        }

        // The tracker receives content plus padding, and the measured dimension below is derived
        // from the same padded size.
        scrollTracker.setContentSize(paddingX + contentWidth, paddingY + contentHeight);

        // ViewUtils decides the final size from the specs and the padded content size; the tracker
        // already holds the full padded size, so content larger than the view can be scrolled.
        ViewUtils.Size size = ViewUtils.getMeasuredSize(widthMeasureSpec,
                heightMeasureSpec,
                paddingX + contentWidth,
                paddingY + contentHeight);

        setMeasuredDimension(size.width, size.height);
    }

    /** @inheritDoc */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the tracker and true is returned, so this view claims each touch
        // stream it is offered, including taps it does not use.
        scrollTracker.onTouchEvent(event);
        return true;
    }

    /**
     * Removes an existing scroll listener, if present.
     */
    public void removeOnScrollListener(OnScrollListener onScrollListener) {
        // Removes only the first matching entry, so a listener added twice still receives events
        // once.
        onScrollListeners.remove(onScrollListener);
    }

    /**
     * @see ScrollTracker#setContentScale(double, double, double, double)
     */
    public void setContentScale(double contentScaleX,
                                 double contentScaleY,
                                 double anchorOffsetX,
                                 double anchorOffsetY)
    {
        // Only non-GONE children are scaled; a GONE child keeps its previous scale until a later
        // call after it becomes visible.
        for (View view : this) {
            if (view.getVisibility() == GONE) {
                continue;
            }

            view.setScaleX((float) contentScaleX);
            view.setScaleY((float) contentScaleY);
        }

        // Children are scaled first, then the tracker takes the scale and anchor offsets, then
        // layout is requested so onMeasure passes the content size to the tracker again.
        scrollTracker.setContentScale(contentScaleX,
                contentScaleY,
                anchorOffsetX,
                anchorOffsetY);

        requestLayout();
    }

    /**
     * @see ScrollTracker#setContentScaleAndScrollPos(double, double, double, double)
     */
    public void setContentScaleAndScrollPos(double contentScaleX,
                                            double contentScalY,
                                            double scrollX,
                                            double scrollY)
    {
        for (View view : this) {
            if (view.getVisibility() == GONE) {
                continue;
            }

            view.setScaleX((float) contentScaleX);
            view.setScaleY((float) contentScalY);
        }

        // Same order as setContentScale, with the tracker taking an explicit scroll position
        // instead of anchor offsets.
        scrollTracker.setContentScaleAndScrollPos(contentScaleX, contentScalY, scrollX, scrollY);

        requestLayout();
    }

    /**
     * Sets a MeasureAdapter to be used when measuring children. A null adapter is ignored.
     */
    public void setMeasureAdapter(MeasureAdapter measureAdapter) {
        if (measureAdapter != null) {
            this.measureAdapter = measureAdapter;
            // Requests layout so the next onMeasure uses the new adapter.
            requestLayout();
        }
    }

    public void setOnOverscrollListener(OnOverscrollListener onOverscrollListener) {
        // Only one overscroll listener is kept; with null, callbacks stop but the one-shot end
        // state is still tracked.
        this.onOverscrollListener = onOverscrollListener;
    }

    /**
     * Sets the current scroll pos.
     */
    public void setScrollPos(double x, double y) {
        // Delegates to the tracker; children move only when the tracker calls onScrollPosUpdated.
        scrollTracker.setScrollPos(x, y);
    }

    /**
     * @see ScrollTracker#setTouchAcceptListener(ScrollTracker.TouchAcceptListener)
     */
    public void setTouchAcceptListener(ScrollTracker.TouchAcceptListener touchAcceptListener) {
        scrollTracker.setTouchAcceptListener(touchAcceptListener);
    }

    /**
     * Provides smoothScrollTo capabilities.
     */
    public void smoothScrollTo(int x, int y) {
        scrollTracker.smoothScrollTo(x, y);
    }

    /* ***********************************************************************************************************************
     * INNER AND ANONYMOUS CLASSES
     * ********************************************************************************************************************* */

    public interface OverscrollInfo {

        /**
         * The overscrollLimit attribute for the axis, in pixels.
         */
        double getMaxOverscroll();

        double getOverscroll();

        double getRawOverscroll();
    }

    /**
     * Per axis, onOverscrollX or onOverscrollY fires on every position update while overscrolled,
     * and the matching End method fires once on the first update after overscroll stops.
     */
    public interface OnOverscrollListener {

        void onOverscrollX(OverscrollInfo overscrollInfoX);

        void onOverscrollXEnd();

        void onOverscrollY(OverscrollInfo overscrollInfoY);

        void onOverscrollYEnd();
    }
}
