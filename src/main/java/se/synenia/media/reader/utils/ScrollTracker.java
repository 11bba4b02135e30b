package se.synenia.media.reader.utils;

import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.common.util.Predicate;

/**
 * Asymmetric view scrolling with touch gestures, momentum scrolling, bounce back (iOS-style
 * scrolling)
 *
 * Asymmetric scrolling with a preferred anchor point. The anchor decides where the scroll range
 * lies: scroll positions are bound between (anchor - 1) * scrollRoom and anchor * scrollRoom.
 * An anchor of 0 gives positions that are always <= 0, an anchor of 1 positions that are
 * always >= 0, and 0.5 is exactly symmetric. This can be used to fit rotated elements.
 */
public class ScrollTracker {
    static final String TAG = ScrollTracker.class.getSimpleName();

    /**
     * Stiffness of the scrolling when it reaches the overscroll limit, the greater the divider,
     * the softer the bounce.
     */
    public enum BounceStiffness {
        SOFT(100),
        MEDIUM(30),
        HARD(0.1);

        public final double divider;

        BounceStiffness(double divider) {
            this.divider = divider;
        }
    }

    /**
     * Scrolling orientation preference.
     */
    public enum Orientation {
        /**
         * Allows scrolling on both axes at once with just one dragging gesture.
         */
        ANY(true, true),
        /**
         * Locks to either horizontal or vertical scrolling based on the first movement of each
         * gesture, handled in afterTouchTracker
         */
        EITHER(true, true),
        /**
         * Allow horizontal scrolling only
         */
        HORIZONTAL(true, false),
        /**
         * Allow vertical scrolling only
         */
        VERTICAL(false, true);

        public final boolean horizontal;
        public final boolean vertical;

        Orientation(boolean horizontal, boolean vertical) {
            this.horizontal = horizontal;
            this.vertical = vertical;
        }
    }

    /**
     * Simplest possible information holder of various scroll positions. Needs updating by
     * calls from the ScrollTracker.
     */
    public class ScrollPosInfo {
        private final ViewUtils.Point rawPos = new ViewUtils.Point();
        private final ViewUtils.Point boundPos = new ViewUtils.Point();
        private final ViewUtils.Point deltaPos = new ViewUtils.Point();
        private final ViewUtils.Point overscroll = new ViewUtils.Point();
        private final ViewUtils.Point rawOverscroll = new ViewUtils.Point();

        private final ScrollPosSetter setX = new ScrollPosSetter() {
            @Override
            public void set(double rawPos, double boundPos, double deltaPos,
                            double overscroll, double rawOverscroll) {
                ScrollPosInfo.this.rawPos.x = rawPos;
                ScrollPosInfo.this.boundPos.x = boundPos;
                ScrollPosInfo.this.deltaPos.x = deltaPos;
                ScrollPosInfo.this.overscroll.x = overscroll;
                ScrollPosInfo.this.rawOverscroll.x = rawOverscroll;
            }
        };

        private final ScrollPosSetter setY = new ScrollPosSetter() {
            @Override
            public void set(double rawPos, double boundPos, double deltaPos,
                            double overscroll, double rawOverscroll) {
                ScrollPosInfo.this.rawPos.y = rawPos;
                ScrollPosInfo.this.boundPos.y = boundPos;
                ScrollPosInfo.this.deltaPos.y = deltaPos;
                ScrollPosInfo.this.overscroll.y = overscroll;
                ScrollPosInfo.this.rawOverscroll.y = rawOverscroll;
            }
        };


        /**
         * Get overscroll beyond the bounds after spring limiting (negative or zero below the
         * min bound, positive or zero above the max bound)
         */
        public ViewUtils.Point getOverscroll() {
            return overscroll;
        }

        /**
         * Get raw overscroll. Will always be exactly zero if it hasn't overscrolled.
         */
        public ViewUtils.Point getRawOverscroll() {
            return rawOverscroll;
        }

        /**
         * Get scroll position pixels, raw but including ongoing drag gesture
         */
        public ViewUtils.Point getRawPos() {
            return new ViewUtils.Point(rawPos);
        }

        /**
         * Get scroll position pixels, bound to the overscroll limits
         */
        public ViewUtils.Point getScrollPos() {
            return new ViewUtils.Point(boundPos);
        }

        /**
         * Get stable scroll position (bounce back will not occur, since this is the position where
         * bounce back would end).
         */
        public ViewUtils.Point getStableScrollPos() {
            return ScrollTracker.this.queryStableScrollPos().getScrollPos();
        }

        /**
         * Check whether view has been dragged beyond the content boundaries, on either side
         */
        public boolean hasOverscrolled() {
            return hasOverscrolledX() || hasOverscrolledY();
        }

        /**
         * Check whether view has dragged beyond left/right content boundaries
         */
        public boolean hasOverscrolledX() {
            return rawOverscroll.x != 0;
        }

        /**
         * Check whether view has dragged beyond top/bottom content boundaries
         */
        public boolean hasOverscrolledY() {
            return rawOverscroll.y != 0;
        }

        /**
         * Set from a template
         */
        public void set(ScrollPosInfo template) {
            this.rawPos.set(template.rawPos);
            this.boundPos.set(template.boundPos);
            this.deltaPos.set(template.deltaPos);
            this.overscroll.set(template.overscroll);
            this.rawOverscroll.set(template.rawOverscroll);
        }

        @Override
        public String toString() {
            return "Raw " + rawPos.toString() + ", bound " + boundPos.toString()
                    + ", delta " + deltaPos.toString() + ", over " + overscroll.toString()
                    + ", rawOver " + rawOverscroll.toString();
        }
    }

    public interface ScrollPosSetter {
        void set(double rawPos, double boundPos, double deltaPos,
                 double overscroll, double rawOverscroll);
    }

    /**
     * Listen for actual scrolling and dragging end
     */
    public interface ScrollListener {
        /**
         * Called when scrolling updates because of dragging, post velocity or other behaviour.
         */
        void onScrollPosUpdated(ScrollPosInfo scrollPos);

        /**
         * Called when a touch gesture goes down.
         */
        void onScrollStart(ScrollPosInfo scrollPos);

        /**
         * Called at the end of dragging, after momentum movements have ended.
         */
        void onScrollEnd(ScrollPosInfo scrollPos);

        void onScrollSpeedThresholdExceededX(double v);
        void onScrollSpeedThresholdExceededY(double v);
    }

    public interface TouchAcceptListener {
        /**
         * This method will be called when a touch gesture has been accepted. Actions that should run
         * only when the scroller is using the gesture (not gestures of children, typically subview
         * taps) should be started now.
         */
        void onTouchGestureAccepted();

        /**
         * Will be called when a touch gesture has been dismissed without being accepted
         */
        void onTouchGestureDismissed();
    }

    public interface ViewInfoProvider {
        /**
         * Size of the view
         */
        ViewUtils.Size getViewSize();

        /**
         * Get {@link View} instance
         */
        View getView();
    }

    /**
     * Bounds for the scrolling, ScrollPos values will be limited to these values (except when
     * bouncing back, while dragging or throwing)
     */
    public class Bounds {
        /**
         * Max available scrollable pixels, ie contentSpace - viewSpace but never negative
         */
        public final ViewUtils.Point scrollRoom = new ViewUtils.Point();

        /**
         * Max scroll within the dragging limits, where min is negative
         */
        public final ViewUtils.Point maxScroll = new ViewUtils.Point();

        /**
         * Min scroll within the dragging limits, where min is negative
         */
        public final ViewUtils.Point minScroll = new ViewUtils.Point();

        /**
         * Max dragging limits, where min is negative
         */
        public final ViewUtils.Point maxOverscroll = new ViewUtils.Point();

        /**
         * Min dragging limits, where min is negative
         */
        public final ViewUtils.Point minOverscroll = new ViewUtils.Point();

        private Bounds() {
        }

        /**
         * Saves the values in the passed setter, spring limiting positions outside the bounds
         * if asked for
         */
        private void queryScrollPos(ViewUtils.Point rawPos, ViewUtils.Point deltaPos,
                                    ViewUtils.PointPropertyModifier i, ScrollPosSetter pos,
                                    boolean apply) {
            // The position being evaluated is the committed scroll position plus the uncommitted
            // drag delta of the current gesture, so bounds apply to where the content is actually
            // shown.
            double rawPosVal = i.get(rawPos) + i.get(deltaPos);
            double maxScrollVal = i.get(maxScroll);
            double minScrollVal = i.get(minScroll);
            double overScrollToClipVal, rawOverScrollToClipVal, boundPosVal;

            // Above the positive side
            if (rawPosVal > maxScrollVal) {
                // Spring limit if asked for
                if (apply) {
                    // With apply false, boundPos equals rawPos, and the overscroll values below
                    // then show the full, undamped excess.
                    boundPosVal = MathUtils
                            .springLimit(rawPosVal, minScrollVal, maxScrollVal, dragForceConstant, springForceConstant);
                } else {
                    boundPosVal = rawPosVal;
                }
                // How much we overscroll after limiting
                overScrollToClipVal = Math.max(0, boundPosVal - maxScrollVal);
                // How much we really did scroll it
                rawOverScrollToClipVal = Math.max(0, rawPosVal - maxScrollVal);
                // Below the negative side
            } else if (rawPosVal < minScrollVal) {
                if (apply) {
                    boundPosVal = MathUtils
                            .springLimit(rawPosVal, minScrollVal, maxScrollVal, dragForceConstant, springForceConstant);
                } else {
                    boundPosVal = rawPosVal;
                }
                // Below the lower bound both overscroll values are negative or zero, which mirrors
                // the positive branch above.
                overScrollToClipVal = Math.min(0, boundPosVal - minScrollVal);
                rawOverScrollToClipVal = Math.min(0, rawPosVal - minScrollVal);
                // Within bounds, no overscroll
            } else {
                overScrollToClipVal = rawOverScrollToClipVal = 0;
                boundPosVal = rawPosVal;
            }

            pos.set(rawPosVal, boundPosVal, i.get(deltaPos), overScrollToClipVal, rawOverScrollToClipVal);
        }

        /**
         * Saves the values in the passed params
         */
        private void queryStableScrollPos(ViewUtils.Point rawPos, ViewUtils.Point deltaPos,
                                          ViewUtils.PointPropertyModifier i, ScrollPosSetter pos) {
            // Overscroll is reported as zero here. The position is clamped straight to the bound
            // instead of being spring limited, which gives the resting point after a bounce back.
            double rawPosVal = i.get(rawPos) + i.get(deltaPos);
            double maxScrollVal = i.get(maxScroll);
            double minScrollVal = i.get(minScroll);
            double boundPosVal;

            // Clamp to the positive side
            if (rawPosVal > maxScrollVal) {
                boundPosVal = maxScrollVal;
                // Clamp to the negative side
            } else if (rawPosVal < minScrollVal) {
                boundPosVal = minScrollVal;
            } else {
                boundPosVal = rawPosVal;
            }

            // No overscroll
            pos.set(rawPosVal, boundPosVal, i.get(deltaPos), 0, 0);
        }

        private void update(ViewUtils.Size size, ViewUtils.PointPropertyModifier modify,
                            ViewUtils.SizePropertyModifier sizeModify) {
            // Content is measured scaled, while the view is not. Content no larger than the view
            // gives a scrollRoom of 0, so min and max scroll collapse to 0 on that axis. Example:
            // content 1000 at scale 1.5 in a 1200 view gives 1500 - 1200 = 300.
            modify.set(scrollRoom,
                    Math.max(0, sizeModify.get(contentSize) * modify.get(contentScale) - sizeModify.get(size))
            );
            // Anchor splits scrollRoom into a positive part (maxScroll) and a negative part
            // (minScroll), so maxScroll - minScroll always equals scrollRoom. Example: scrollRoom
            // 400 and anchor 0.25 give maxScroll 100 and minScroll -300.
            modify.set(maxScroll, modify.get(scrollRoom) * modify.get(anchor));
            modify.set(minScroll, modify.get(maxScroll) - modify.get(scrollRoom));
            // Overscroll limits grow with content scale, so a zoomed-in page allows proportionally
            // further dragging past its edge. Example: limit 50 at scale 2 adds 100 beyond
            // maxScroll.
            modify.set(maxOverscroll, modify.get(maxScroll) + modify.get(overscrollLimit) * modify.get(contentScale));
            modify.set(minOverscroll, modify.get(minScroll) - modify.get(overscrollLimit) * modify.get(contentScale));
        }

        public void update() {
            ViewUtils.Size size = viewInfoProvider.getViewSize();
            update(size, ViewUtils.pointXModifier, ViewUtils.sizeWidthModifier);
            update(size, ViewUtils.pointYModifier, ViewUtils.sizeHeightModifier);
        }

        /**
         * Puts info in out
         */
        public void updateScrollPosInfo(ViewUtils.Point rawPos, ViewUtils.Point deltaPos,
                                        ScrollPosInfo out) {
            // Bounds are recomputed on every query, so changes to the view size, content size or
            // scale show up without an explicit refresh.
            update();

            switch (orientation) {
                case ANY:
                    queryScrollPos(rawPos, deltaPos, ViewUtils.pointXModifier, out.setX, true);
                    queryScrollPos(rawPos, deltaPos, ViewUtils.pointYModifier, out.setY, true);
                    break;
                case EITHER:
                    // Before an EITHER gesture has locked an axis, both axes are updated. After it
                    // locks, only the accepted axis is written, and the other axis in out keeps
                    // its previous values.
                    if (acceptedOrientation == null) {
                        queryScrollPos(rawPos, deltaPos, ViewUtils.pointXModifier, out.setX, true);
                        queryScrollPos(rawPos, deltaPos, ViewUtils.pointYModifier, out.setY, true);
                    } else {
                        if (acceptedOrientation.horizontal) {
                            queryScrollPos(rawPos, deltaPos, ViewUtils.pointXModifier, out.setX, true);
                        }
                        if (acceptedOrientation.vertical) {
                            queryScrollPos(rawPos, deltaPos, ViewUtils.pointYModifier, out.setY, true);
                        }
                    }
                    break;
                // Only the X fields of out are written. The Y fields keep whatever they held
                // before.
                case HORIZONTAL:
                    queryScrollPos(rawPos, deltaPos, ViewUtils.pointXModifier, out.setX, true);
                    break;
                case VERTICAL:
                    queryScrollPos(rawPos, deltaPos, ViewUtils.pointYModifier, out.setY, true);
                    break;
            }
        }

        /**
         * Puts info in out
         */
        public void updateStableScrollPosInfo(ViewUtils.Point rawPos, ViewUtils.Point deltaPos,
                                              ScrollPosInfo out) {
            update();

            switch (orientation) {
                case ANY:
                    queryStableScrollPos(rawPos, deltaPos, ViewUtils.pointXModifier, out.setX);
                    queryStableScrollPos(rawPos, deltaPos, ViewUtils.pointYModifier, out.setY);
                    break;
                case EITHER:
                    if (acceptedOrientation == null) {
                        queryStableScrollPos(rawPos, deltaPos, ViewUtils.pointXModifier, out.setX);
                        queryStableScrollPos(rawPos, deltaPos, ViewUtils.pointYModifier, out.setY);
                    } else {
                        if (acceptedOrientation.horizontal) {
                            queryStableScrollPos(rawPos, deltaPos, ViewUtils.pointXModifier, out.setX);
                        }
                        if (acceptedOrientation.vertical) {
                            queryStableScrollPos(rawPos, deltaPos, ViewUtils.pointYModifier, out.setY);
                        }
                    }
                    break;
                case HORIZONTAL:
                    queryStableScrollPos(rawPos, deltaPos, ViewUtils.pointXModifier, out.setX);
                    break;
                case VERTICAL:
                    queryStableScrollPos(rawPos, deltaPos, ViewUtils.pointYModifier, out.setY);
                    break;
            }
        }
    }

    // Names of the scroll animations
    public static final String VELOCITY_ANIMATION = "ScrollTracker.velocity.xy";
    public static final String SMOOTH_ANIMATION = "ScrollTracker.smooth.xy";

    /**
     * The predicate returns false for the tracker's own velocity and smooth-scroll values and true
     * for every other value. Its result therefore decides which animations purgeValues acts on.
     */
    static final Predicate<IndefiniteAnimator.Value> purgePredicate =
            new Predicate<IndefiniteAnimator.Value>() {
                @Override
                public boolean apply(IndefiniteAnimator.Value value) {
                    switch (value.getName()) {
                        case VELOCITY_ANIMATION:
                        case SMOOTH_ANIMATION:
                            return false;
                        default:
                            return true;
                    }
                }
            };

    private final Orientation orientation;
    Orientation acceptedOrientation = null;
    private final ViewUtils.Point overscrollLimit;
    private final ViewUtils.Point anchor;
    private ViewUtils.Point contentScale = new ViewUtils.Point(1.0, 1.0);
    private ViewUtils.Size contentSize = new ViewUtils.Size();
    final ViewUtils.Point scrollPos = new ViewUtils.Point();
    private final ScrollPosInfo scrollPosInfo = new ScrollPosInfo();
    private final ScrollPosInfo stableScrollPosInfo = new ScrollPosInfo();
    final IndefiniteAnimator indefiniteAnimator;
    private final TouchTracker touchTracker;
    ScrollListener scrollListener;
    private TouchAcceptListener touchAcceptListener;
    private VelocityTracker velocityTracker;
    /**
     * This listener is always registered. Its only effect is to drop a pending fling when a finger
     * goes down.
     */
    private final TouchTracker.Listener touchTrackerListener = new TouchTracker.Listener() {
        @Override
        public void onPointerDown(TouchTracker tracker, int pointerIndex) {
            // A new pointer going down cancels a fling that was queued but has not run yet, so
            // touching the screen stops momentum before it starts.
            pendingVelocityAnimation = null;
        }

        @Override
        public void onPointerMove(TouchTracker tracker, int pointerIndex) {

        }

        @Override
        public void onPointerUp(TouchTracker tracker, int pointerIndex) {

        }

        @Override
        public void onScrollDeltaChanged(TouchTracker tracker, ViewUtils.Point scrollDelta) {

        }
    };
    private Runnable pendingSmoothScroll = null;
    private final ViewInfoProvider viewInfoProvider;

    Runnable pendingVelocityAnimation = null;

    private final double springForceConstant;

    private final double dragForceConstant;

    /**
     * The touch slop is 10 dp in pixels, computed once when the tracker is built. No axis is
     * locked until a drag exceeds it.
     */
    private final float touchSlopThreshold = ViewUtils.dpToPx(10);

    final Bounds bounds = new Bounds();

    public ScrollTracker(Orientation orientation, int overscrollX, int overscrollY,
                         double anchorX, double anchorY, BounceStiffness stiffness,
                         IndefiniteAnimator indefiniteAnimator, ViewInfoProvider viewInfoProvider) {
        this.orientation = orientation;
        overscrollLimit = new ViewUtils.Point();
        overscrollLimit.set(overscrollX, overscrollY);
        this.anchor = new ViewUtils.Point();
        this.anchor.set(anchorX, anchorY);
        this.indefiniteAnimator = indefiniteAnimator;
        this.touchTracker = new TouchTracker(viewInfoProvider.getView());
        this.viewInfoProvider = viewInfoProvider;
        // Bounce spring force is inversely proportional to the stiffness divider. HARD (0.1) gives
        // a force 1000 times that of SOFT (100).
        this.springForceConstant = ViewUtils.dpToPx(1600) / stiffness.divider;
        // The drag force always uses a fifth of the SOFT divider, whatever stiffness was chosen.
        // Only the spring force depends on the stiffness argument.
        this.dragForceConstant = ViewUtils.dpToPx(1600) / (5 * BounceStiffness.SOFT.divider);

        velocityTracker = new VelocityTracker(0.1, new VelocityTracker.Callback() {
            @Override
            public void onActionUp(double speedX, double speedY, boolean signifies) {
                // A release that the velocity tracker does not report as significant never starts
                // a fling.
                if (!signifies) {
                    return;
                }

                // A fling only follows a gesture that locked an axis. Taps and dismissed gestures
                // leave acceptedOrientation null.
                if (acceptedOrientation == null) {
                    // No accepted scrolling gesture
                    return;
                }

                // Velocity on an axis the orientation does not allow is zeroed, so the fling
                // cannot move that axis.
                final double finalVelocityX = orientation.horizontal ? speedX : 0;
                final double finalVelocityY = orientation.vertical ? speedY : 0;

                // Run after the touch event has been handled
                pendingVelocityAnimation = new Runnable() {
                    @Override
                    public void run() {

                        // If the purge returns a non-empty result, no fling is appended for this
                        // release.
                        if (!indefiniteAnimator.purgeValues(purgePredicate).isEmpty()) {
                            return;
                        }

                        indefiniteAnimator.appendAnimation(new IndefiniteAnimator.Initializer() {
                            @Override
                            public void onInitialize(IndefiniteAnimator.ValueCollector valueCollector) {
                                bounds.update();
                                // The fling starts from scrollPos. endScroll has already folded
                                // the drag delta in by the time the runnable runs, so no delta is
                                // added here.
                                final double[] vec2d = {scrollPos.x, scrollPos.y};
                                final double[] vel2d = {finalVelocityX, finalVelocityY};
                                final double[] min2d = {bounds.minScroll.x, bounds.minScroll.y};
                                final double[] max2d = {bounds.maxScroll.x, bounds.maxScroll.y};
                                // Pending threshold speeds per axis, in mm. The atLimit listener
                                // sets them and the next value update or the end of the fling
                                // reports them, then resets them to 0.
                                final double[] scrollSpeedThresholdTrigger = {0, 0};

                                try {
                                    IndefiniteAnimator.DeceleratingValue v = new IndefiniteAnimator.DeceleratingValue(
                                            VELOCITY_ANIMATION, vec2d, vel2d, ViewUtils.dpToPx(1600), springForceConstant,
                                            min2d, max2d) {
                                        @Override
                                        public void onValueUpdated(double[] values) {
                                            if (orientation.horizontal) {
                                                scrollPos.x = values[0];
                                            }
                                            if (orientation.vertical) {
                                                scrollPos.y = values[1];
                                            }


                                            if (scrollListener != null) {
                                                scrollListener.onScrollPosUpdated(queryScrollPos());
                                                if (scrollSpeedThresholdTrigger[1] != 0) {
                                                    scrollListener.onScrollSpeedThresholdExceededY(scrollSpeedThresholdTrigger[1]);
                                                    scrollSpeedThresholdTrigger[1] = 0;
                                                }
                                                if (scrollSpeedThresholdTrigger[0] != 0) {
                                                    scrollListener.onScrollSpeedThresholdExceededX(scrollSpeedThresholdTrigger[0]);
                                                    scrollSpeedThresholdTrigger[0] = 0;
                                                }
                                            }
                                        }

                                        @Override
                                        public void start() {
                                        }

                                        @Override
                                        public void end() {
                                            if (scrollListener != null) {
                                                if (scrollSpeedThresholdTrigger[1] != 0) {
                                                    scrollListener.onScrollSpeedThresholdExceededY(scrollSpeedThresholdTrigger[1]);
                                                    scrollSpeedThresholdTrigger[1] = 0;
                                                }
                                                if (scrollSpeedThresholdTrigger[0] != 0) {
                                                    scrollListener.onScrollSpeedThresholdExceededX(scrollSpeedThresholdTrigger[0]);
                                                    scrollSpeedThresholdTrigger[0] = 0;
                                                }
                                            }
                                            // The fling's end finishes the gesture, so onScrollEnd
                                            // comes after the momentum movement, as ScrollListener
                                            // documents.
                                            endScroll();
                                        }
                                    };

                                    final boolean[] hasHit = {false, false};
                                    v.setAtLimitListener(new IndefiniteAnimator.AtLimitListener() {
                                        @Override
                                        public void atLimit(IndefiniteAnimator.Value value, int dimension, double newVal, double newVel, double limit, double travel, double force, double forceDuration) {
                                            // Only limit hits on an axis that the orientation
                                            // allows are reported (0 is X, 1 is Y).
                                            boolean correspondingDimensionMovedOnly = (orientation.horizontal
                                                    && dimension == 0)
                                                    || (orientation.vertical
                                                    && dimension == 1);
                                            if (correspondingDimensionMovedOnly && !hasHit[dimension]) {
                                                // Only a hit at position 0 counts. That is the edge
                                                // at an anchor of 0 or 1, where one bound is 0.
                                                if (newVal == 0) {
                                                    double velocity = ViewUtils.pxToMm(travel);
                                                    // Threshold is 150 mm of travel, converted from
                                                    // pixels. Smaller hits are marked as seen but never
                                                    // reported.
                                                    if (Math.abs(velocity) > 150) {
                                                        scrollSpeedThresholdTrigger[dimension] = velocity;
                                                    }
                                                    // Only report the first hit per dimension
                                                    hasHit[dimension] = true;
                                                }
                                            }
                                        }
                                    });
                                    valueCollector.add(v);
                                } catch (IndefiniteAnimator.InvalidArgumentException e) {
                                    Log.e(TAG, e.getMessage(), e);
                                }
                            }
                        });

                    }
                };

            }
        });
    }

    /**
     * Folds the drag delta into scrollPos, then resets the touch tracker. The order matters: a
     * reset first would lose the delta. onScrollPosUpdated is sent before the fold and onScrollEnd
     * after it.
     */
    final void endScroll() {
        // Move the drag delta into the scroll position, then reset the gesture.

        if (scrollListener != null) {
            scrollListener.onScrollPosUpdated(queryScrollPos());
        }

        ViewUtils.Point deltaPos = touchTracker.getScrollDelta();

        // A NaN delta is logged and skipped, so scrollPos never turns NaN. The reset below still
        // discards it.
        if (Double.isNaN(deltaPos.x)) {
            Log.e(TAG, "scrollDeltaX is NaN", new Exception());
        } else if (orientation.horizontal) {
            scrollPos.x += deltaPos.x;
        }

        if (Double.isNaN(deltaPos.y)) {
            Log.e(TAG, "scrollDeltaY is NaN", new Exception());
        } else if (orientation.vertical) {
            scrollPos.y += deltaPos.y;
        }

        touchTracker.reset();

        if (scrollListener != null) {
            scrollListener.onScrollEnd(queryScrollPos());
        }
    }

    /**
     * Clamps a target offset into the scroll range of a tracker anchored at 1: the negated delta
     * lies in [-(content*scale - view), 0]. Example: content 1000, scale 1, view 600 and delta 500
     * give -400.
     */
    private double getToValue(int delta, ViewUtils.Size size, ViewUtils.PointPropertyModifier
            PointPropertyModifierHorizontal, ViewUtils.SizePropertyModifier sizePropertyModifier) {
        double maxScrollRoom = -Math.max(0, sizePropertyModifier.get(contentSize)
                * PointPropertyModifierHorizontal.get(contentScale) - sizePropertyModifier.get(size));
        double toVal = -delta;
        // If there is no scroll room, maxScrollRoom is 0, so every target ends up 0.
        if (toVal < maxScrollRoom) {
            toVal = maxScrollRoom;
        } else if (toVal > 0) {
            toVal = 0;
        }
        if (Double.isNaN(toVal)) {
            Log.e(TAG, "Target value is NaN!");
            Log.e(TAG, Log.getStackTraceString(new Throwable()));
        }
        return toVal;
    }

    /**
     * Computes the scroll position that keeps the content point under the pivot fixed on screen
     * when the scale changes. Both the anchor alignment for the old scale and the one for the new
     * scale are taken into account.
     */
    private void queryRawScrollPosAfterScale(double newContentScaleX, double newContentScaleY,
                                             double pivotX,
                                             double pivotY, ViewUtils.Point tapData,
                                             ViewUtils.Point out) {
        ViewUtils.Size size = viewInfoProvider.getViewSize();

        double layoutXScaled = contentSize.width * contentScale.x;
        double layoutXAligned = (size.width - layoutXScaled) * anchor.x;
        // tapData adds an ongoing drag delta, or nothing, to the current position before the
        // scaling.
        double screenScrollRoom = layoutXAligned + scrollPos.x + tapData.x;

        double layoutYScaled = contentSize.height * contentScale.y;
        double layoutYAligned = (size.height - layoutYScaled) * anchor.y;
        double screenScrollRoomY = layoutYAligned + scrollPos.y + tapData.y;

        double newLayoutXScaled = contentSize.width * newContentScaleX;
        double newLayoutXAligned = (size.width - newLayoutXScaled) * anchor.x;
        // Screen distance from the pivot scales by the ratio of the scales. Example: scale 1 to 2
        // with the pivot 100 px from the content point moves that point to 200 px, so the pivot
        // stays over the same content.
        out.x = pivotX - (pivotX - screenScrollRoom) * (newContentScaleX / contentScale.x) - newLayoutXAligned;
        double newLayoutYScaled = contentSize.height * newContentScaleY;
        double newLayoutYAligned = (size.height - newLayoutYScaled) * anchor.y;
        out.y = pivotY - (pivotY - screenScrollRoomY) * (newContentScaleY / contentScale.y) - newLayoutYAligned;
    }

    private ScrollPosInfo queryScrollPosAfterScale(double newContentScaleX,
                                                   double newContentScaleY,
                                                   double pivotX,
                                                   double pivotY) {
        ViewUtils.Point maximaRawPos = new ViewUtils.Point();

        queryRawScrollPosAfterScale(newContentScaleX, newContentScaleY, pivotX, pivotY,
                touchTracker.getScrollDelta(), maximaRawPos);

        ScrollPosInfo out = new ScrollPosInfo();
        // The drag delta is already part of maximaRawPos, so the null point keeps it from being
        // added twice.
        bounds.updateScrollPosInfo(maximaRawPos, ViewUtils.nullPoint(), out);

        return out;
    }

    /**
     * To be called by the user/implementer at the end of onTouchEvent, will keep state and
     * determine axis for next move.
     */
    public void afterTouchTracker(MotionEvent event, boolean wasAlreadyDragging) {
        int actionMasked = event.getActionMasked();

        touchAction:
        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
                // Each new gesture starts without a locked axis, so the axis is decided again from
                // its first movement.
                acceptedOrientation = null;

                if (scrollListener != null) {
                    scrollListener.onScrollStart(queryScrollPos());
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // The axis is decided only once per gesture. Later moves skip the decision and
                // just report positions.
                if (acceptedOrientation == null) {
                    ViewUtils.Point deltaPos = touchTracker.getScrollDelta();

                    double absDeltaX = Math.abs(deltaPos.x);
                    double absDeltaY = Math.abs(deltaPos.y);

                    switch (this.orientation) {
                        case EITHER:
                            // Lock to the axis that moved beyond the touch slop, or the larger one
                            // if both did
                            boolean movedXEnough = absDeltaX > touchSlopThreshold;
                            boolean movedYEnough = absDeltaY > touchSlopThreshold;

                            if (movedXEnough && movedYEnough) {
                                if (absDeltaX > absDeltaY) {
                                    acceptedOrientation = Orientation.HORIZONTAL;
                                } else {
                                    acceptedOrientation = Orientation.VERTICAL;
                                }
                            } else {
                                if (movedXEnough) {
                                    acceptedOrientation = Orientation.HORIZONTAL;
                                } else if (movedYEnough) {
                                    acceptedOrientation = Orientation.VERTICAL;
                                }
                            }
                            break;
                        case ANY:
                            // ANY accepts on the first move regardless of slop.
                            acceptedOrientation = orientation;
                            break;
                        case HORIZONTAL:
                            // HORIZONTAL accepts only when X has moved beyond the slop and more
                            // than Y. Y winning in the same way dismisses the gesture instead.
                            if (absDeltaX > Math.max(touchSlopThreshold, absDeltaY)) {
                                acceptedOrientation = orientation;
                            }

                            // Gesture goes along the other axis, dismiss it
                            if (absDeltaY > Math.max(touchSlopThreshold, absDeltaX)) {
                                // On a dismissed gesture the delta is committed and the tracker
                                // reset, which leaves acceptedOrientation null. A release then
                                // starts no fling and later moves start the decision over.
                                endScroll();

                                if (touchAcceptListener != null) {
                                    touchAcceptListener.onTouchGestureDismissed();
                                }
                                // This leaves the whole event switch, so no accept callback or
                                // position update is sent for the dismissed gesture.
                                break touchAction;
                            }
                            break;
                        case VERTICAL:
                            if (absDeltaY > Math.max(touchSlopThreshold, absDeltaX)) {
                                acceptedOrientation = orientation;
                            }

                            // Gesture goes along the other axis, dismiss it
                            if (absDeltaX > Math.max(touchSlopThreshold, absDeltaY)) {
                                endScroll();

                                if (touchAcceptListener != null) {
                                    touchAcceptListener.onTouchGestureDismissed();
                                }
                                break touchAction;
                            }
                            break;
                    }

                    // The accept callback fires on the move that locks the axis. On later moves
                    // the decision block is skipped, so it does not fire again.
                    if (acceptedOrientation != null && touchAcceptListener != null) {
                        touchAcceptListener.onTouchGestureAccepted();
                    }

                }

                if (acceptedOrientation != null && scrollListener != null) {
                    scrollListener.onScrollPosUpdated(queryScrollPos());
                }

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The scroll ends only when dragging stopped during this event. A release that
                // never became a drag does not call endScroll.
                if (wasAlreadyDragging && !isDragging()) {
                    endScroll();
                }

                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_UP:

                // End the scroll if this was the last finger

                if (wasAlreadyDragging && !isDragging()) {
                    endScroll();
                }

                break;
        }

        // A fling queued during this event runs here, after endScroll has committed the drag
        // delta. It therefore starts from the final position.
        if (pendingVelocityAnimation != null) {
            pendingVelocityAnimation.run();
            pendingVelocityAnimation = null;
        }
    }

    /**
     * To be called by the user/implementer at the beginning of ontouchEvent
     *
     * @return true if was already dragging (should be passed to
     * {@link #afterTouchTracker(MotionEvent, boolean)})
     */
    public boolean beforeTouchTracker() {
        // Any touch stops running animations, so a finger catches a fling or a smooth scroll.
        indefiniteAnimator.stopAnimation();

        if (touchTracker.isDragging()) {
            // Always consume events when in drag state
            return true;
        } else {
            return false;
        }
    }

    public IndefiniteAnimator getAnimator() {
        return indefiniteAnimator;
    }

    public RectF getScrollBounds() {
        bounds.update();
        return new RectF((float) bounds.minScroll.x, (float) bounds.minScroll.y,
                (float) bounds.maxScroll.x, (float) bounds.maxScroll.y);
    }

    /**
     * Get constantly updating ScrollPos (new object is NOT created). Should call
     * {@link ScrollPosInfo#set(ScrollPosInfo)} if you want to retain this information
     */
    public ScrollPosInfo getScrollPosInfo() {
        return scrollPosInfo;
    }

    public TouchTracker getTouchTracker() {
        return touchTracker;
    }

    /**
     * Dispatch touch events to the tracker, optionally with an extra listener
     */
    public void invokeTouchTracker(MotionEvent event, TouchTracker.Listener listener) {
        if (listener == null) {
            touchTracker.onTouchEvent(event, touchTrackerListener, velocityTracker);
        } else {
            // The extra listener is passed ahead of the internal one, and the internal one still
            // gets the events.
            touchTracker.onTouchEvent(event, listener, touchTrackerListener, velocityTracker);
        }
    }

    public boolean isDragging() {
        return touchTracker.isDragging();
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean wasAlreadyDragging = beforeTouchTracker();
        touchTracker.onTouchEvent(event, velocityTracker);
        afterTouchTracker(event, wasAlreadyDragging);

        return true;
    }

    /**
     * Get info about the current scroll bound position. The same object is returned and updated
     * on every call. If this is not desired, {@link ScrollPosInfo#set(ScrollPosInfo)} this.
     */
    public ScrollPosInfo queryScrollPos() {
        // Always returns the shared scrollPosInfo, which is overwritten on each call. Callers must
        // copy it with set() to keep a snapshot.
        bounds.updateScrollPosInfo(scrollPos, touchTracker.getScrollDelta(), scrollPosInfo);
        return scrollPosInfo;
    }

    /**
     * The position the scroller would settle at after bouncing back, ignoring overscroll.
     */
    public ScrollPosInfo queryStableScrollPos() {
        bounds.updateStableScrollPosInfo(scrollPos, touchTracker.getScrollDelta(), stableScrollPosInfo);
        return stableScrollPosInfo;
    }

    public ScrollPosInfo queryStableScrollPosAfterScale(double newContentScaleX,
                                                        double newContentScaleY, double pivotX,
                                                        double pivotY) {
        ScrollPosInfo soon = queryScrollPosAfterScale(newContentScaleX, newContentScaleY, pivotX, pivotY);
        ScrollPosInfo out = new ScrollPosInfo();
        // The position after scaling already contains the drag delta, so an empty delta is passed
        // to avoid adding it a second time.
        bounds.updateStableScrollPosInfo(soon.getScrollPos(), new ViewUtils.Point(), out);
        return out;
    }

    public void setContentScale(double contentScaleX, double contentScaleY, double pivotX,
                                double pivotY) {
        // Move the scroll position so the pivot stays in place after the zoom
        queryRawScrollPosAfterScale(contentScaleX, contentScaleY, pivotX, pivotY,
                ViewUtils.nullPoint(), scrollPos);
        contentScale.set(contentScaleX, contentScaleY);

        if (scrollListener != null) {
            scrollListener.onScrollPosUpdated(queryScrollPos());
        }
    }

    /**
     * Set both content scale and scrollpos. Only intended for use during pinch/zoom, no boundary
     * checks are performed
     */
    public void setContentScaleAndScrollPos(double contentScaleX, double contentScaleY,
                                            double posX, double posY) {
        // No bounds checks and no listener callback: the caller has to keep the position valid
        // during pinch zoom.
        contentScale.set(contentScaleX, contentScaleY);
        scrollPos.set(posX, posY);
    }

    /**
     * Should be called whenever the content size changes; runs any smooth scroll queued by
     * {@link #smoothScrollTo(int, int)}
     */
    public void setContentSize(int width, int height) {
        contentSize.set(width, height);
        // Complete any queued animation
        if (pendingSmoothScroll != null) {
            // A smooth scroll queued while the size was unknown runs once, with the targets
            // computed when it runs.
            pendingSmoothScroll.run();
            pendingSmoothScroll = null;
        }
    }

    /**
     * Set callback for scroll changes and views scrolling
     */
    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;

    }

    /**
     * Set constant position inside the view
     */
    public void setScrollPos(double posX, double posY) {
        double newScrollPosX, newScrollPosY;
        // An axis that the orientation does not allow is forced to 0 rather than keeping the value
        // passed in.
        if (this.orientation.horizontal) {
            newScrollPosX = posX;
        } else {
            newScrollPosX = 0;
        }

        if (this.orientation.vertical) {
            newScrollPosY = posY;
        } else {
            newScrollPosY = 0;
        }

        scrollPos.set(newScrollPosX, newScrollPosY);

        // Synchronous callback
        if (scrollListener != null) {
            scrollListener.onScrollPosUpdated(queryScrollPos());
        }

    }

    /**
     * Will start acceptedOrientation on first {@link MotionEvent#ACTION_MOVE} after {@link
     * MotionEvent#ACTION_DOWN}
     */
    public void setTouchAcceptListener(TouchAcceptListener listener) {
        this.touchAcceptListener = listener;
    }

    /**
     * Smoothly scroll to the given position, clamped to the scrollable content
     */
    public void smoothScrollTo(final int x, final int y) {
        final double fromX = scrollPos.x;
        final double fromY = scrollPos.y;

        final Runnable doIt = new Runnable() {
            @Override
            public void run() {
                ViewUtils.Size size = viewInfoProvider.getViewSize();
                // Targets are clamped when the scroll runs, using the content size and scale
                // known then. Their sign is negated by getToValue.
                final double toX = getToValue(x, size, ViewUtils.pointXModifier, ViewUtils.sizeWidthModifier);
                final double toY = getToValue(y, size, ViewUtils.pointYModifier, ViewUtils.sizeHeightModifier);

                // Existing animations are purged without checking the result, so a smooth scroll
                // always starts, unlike a fling.
                indefiniteAnimator.purgeValues(purgePredicate);

                indefiniteAnimator.appendAnimation(new IndefiniteAnimator.Initializer() {
                    @Override
                    public void onInitialize(IndefiniteAnimator.ValueCollector valueCollector) {
                        final IndefiniteAnimator.Value valueX = new IndefiniteAnimator.InterpolatedValue("ScrollTracker.smooth.x", fromX, toX, 0.3) {
                            @Override
                            public void onValueUpdated(double value) {
                                scrollPos.x = value;
                            }
                        };

                        final IndefiniteAnimator.Value valueY = new IndefiniteAnimator.InterpolatedValue("ScrollTracker.smooth.y", fromY, toY, 0.3) {
                            @Override
                            public void onValueUpdated(double value) {
                                scrollPos.y = value;
                            }
                        };

                        valueCollector.add(new IndefiniteAnimator.Value(SMOOTH_ANIMATION) {
                            @Override
                            public void start() {
                            }

                            @Override
                            public boolean animate(double deltaTime) {
                                // Both axes are animated on every frame. The non-short-circuit |=
                                // keeps Y animating even when X has finished.
                                boolean isMoving = valueX.animate(deltaTime);
                                isMoving |= valueY.animate(deltaTime);
                                if (scrollListener != null) {
                                    scrollListener.onScrollPosUpdated(queryScrollPos());
                                }
                                return isMoving;
                            }

                            @Override
                            public void end() {
                            }
                        });
                    }
                });
            }
        };

        // Wait for the content size before scrolling
        if (contentSize.width == 0 || contentSize.height == 0) {
            pendingSmoothScroll = doIt;
        } else {
            doIt.run();
        }
    }
}
