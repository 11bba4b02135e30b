/*
 * A scroll container that adds pinch and animated zooming by handing every touch event to a
 * ZoomTracker, which reports zoom changes back through a callback that rescales the content and
 * forwards them to an optional listener. A state adapter lets the tracker capture, blend and clamp
 * State snapshots that pair zoom limits with a scroll position. animateTo drives a blend between
 * two such snapshots on the shared animator, turning overscroll off and forcing the tracker into
 * animation mode until the blend ends. The tracker can only be built after the super constructor,
 * because it needs the inherited scroll tracker and animator.
 */
package se.synenia.media.reader.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Objects;

import se.synenia.media.reader.R;
import se.synenia.media.reader.utils.IndefiniteAnimator;
import se.synenia.media.reader.utils.MathUtils;
import se.synenia.media.reader.utils.ViewUtils;
import se.synenia.media.reader.utils.ZoomTracker;

public class ZoomView extends ScrollView
{
    private ZoomTracker  zoomTracker;
    private OnZoomListener onZoomListener;

    public interface OnZoomListener
    {
        void onZoomStart(double zoom);
        void onZoom(double zoom);
        void onZoomEnd(double zoom);
    }

    public ZoomView(Context context) throws ZoomTracker.InvalidArgumentException
    {
        this(context, null);
    }

    public ZoomView(Context context, AttributeSet attrs) throws ZoomTracker.InvalidArgumentException
    {
        this(context, attrs, 0);
    }

    public ZoomView(Context context, AttributeSet attrs, int defStyleAttr) throws ZoomTracker.InvalidArgumentException
    {
        super(context, attrs, defStyleAttr);

        // Attributes are read by raw index into R.styleable.ZoomView, so these indices must follow
        // that styleable's declared order; a missing attribute falls back to a 1 to 8 range for
        // both the normal and the far limits.
        TypedArray zoomArray = context.obtainStyledAttributes(attrs, R.styleable.ZoomView);
        double minZoom = zoomArray.getFloat(1, 1f);
        double maxZoom = zoomArray.getFloat(0, 8f);
        double farMinZoom = zoomArray.getFloat(3, 1f);
        double farMaxZoom = zoomArray.getFloat(2, 8f);
        zoomArray.recycle();

        ZoomTracker.Callback callback = new ZoomTracker.Callback()
        {
            @Override
            public void onZoomStart(double zoom, double scrollX, double scrollY)
            {
                setContentScale(zoom, zoom, scrollX, scrollY);
                if(onZoomListener != null)
                    onZoomListener.onZoomStart(zoom);
            }

            @Override
            public void onZoom(double zoom, double scrollX, double scrollY)
            {
                setContentScale(zoom, zoom, scrollX, scrollY);
                if(onZoomListener != null)
                    onZoomListener.onZoom(zoom);
            }

            @Override
            public void onZoomEnd(double zoom, double scrollX, double scrollY)
            {
                setContentScale(zoom, zoom, scrollX, scrollY);
                if(onZoomListener != null)
                    onZoomListener.onZoomEnd(zoom);
            }

            @Override
            public void onSetState(ZoomTracker.State state)
            {
                // The cast holds because every state the tracker holds is built by the adapter
                // below or passed in through setCurrentState, all of them ZoomView.State.
                State s = (State) state;
                setContentScale(s.scale, s.scale, s.scrollX, s.scrollY);
                // The scroll position is applied after the scale so the stored scroll values are
                // what remain on screen.
                setScrollPos(s.scrollX, s.scrollY);
            }
        };

        // Limits are passed in ascending order: far minimum, minimum, maximum, far maximum.
        this.zoomTracker = new ZoomTracker(getScrollTracker(), farMinZoom, minZoom, maxZoom, farMaxZoom, getAnimator(), callback);

        zoomTracker.setStateAdapter(new ZoomTracker.StateAdapter()
        {
            @Override
            public ZoomTracker.State makeCurrentState(double farMinZoom, double minZoom, double maxZoom, double farMaxZoom, double zoom)
            {
                return new State(farMinZoom, minZoom, maxZoom, farMaxZoom, zoom, getScrollPos());
            }

            @Override
            public ZoomTracker.State makeInterpolatedState(ZoomTracker.State s1, ZoomTracker.State s2, double ratio)
            {
                State a = (State)s1;
                State b = (State)s2;

                // Each field, limits included, is blended on its own with the same ratio, so a
                // blend can also move the zoom limits and not only the zoom and scroll.
                double minZoom = MathUtils.lerp(a.minScale, b.minScale, ratio);
                double maxZoom = MathUtils.lerp(a.maxScale, b.maxScale, ratio);
                double farMinZoom = MathUtils.lerp(a.farMinScale, b.farMinScale, ratio);
                double farMaxZoom = MathUtils.lerp(a.farMaxScale, b.farMaxScale, ratio);
                double scaleFactor = MathUtils.lerp(a.scale, b.scale, ratio);
                double scrollX = MathUtils.lerp(a.scrollX, b.scrollX, ratio);
                double scrollY = MathUtils.lerp(a.scrollY, b.scrollY, ratio);

                return new State(farMinZoom, minZoom, maxZoom, farMaxZoom, scaleFactor, scrollX, scrollY);
            }

            @Override
            public ZoomTracker.State makeStableState(double farMinZoom, double minZoom, double maxZoom, double farMaxZoom, double zoom)
            {
                // The zoom is clamped into the normal range, so with limits 1 to 8 a zoom of 9.5
                // settles at 8 and 0.6 settles at 1; the scroll position is then recomputed for
                // that scale around the view's pivot.
                double scaleFactor = Math.min(Math.max(zoom, minZoom), maxZoom);
                ViewUtils.Point stableScrollPos = getStableScrollPosAfterScale(scaleFactor, scaleFactor, getPivotX(), getPivotY());

                return new State(farMinZoom, minZoom, maxZoom, farMaxZoom, scaleFactor, stableScrollPos);
            }
        });
    }

    /**
     * Inner, not static, so each instance needs an enclosing ZoomView; it adds the scroll offset
     * to the tracker's zoom snapshot.
     */
    public class State extends ZoomTracker.State
    {
        public final double scrollX, scrollY;

        public State(double farMinZoom, double minZoom, double maxZoom, double farMaxZoom, double zoom, double xOffset, double yOffset)
        {
            super(farMinZoom, minZoom, maxZoom, farMaxZoom, zoom);
            this.scrollX = xOffset;
            this.scrollY = yOffset;
        }

        public State(double farMinZoom, double minZoom, double maxZoom, double farMaxZoom, double zoom, ViewUtils.Point scrollPos)
        {
            this(farMinZoom, minZoom, maxZoom, farMaxZoom, zoom, scrollPos.x, scrollPos.y);
        }

        @Override
        public boolean equals(Object o)
        {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;
            if(!super.equals(o)) return false;
            State state = (State)o;
            // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which is
            // stricter than ==; hashCode uses the same fields to stay consistent with this.
            return Double.compare(state.scrollX, scrollX) == 0 &&
                    Double.compare(state.scrollY, scrollY) == 0;
        }

        @Override
        public int hashCode()
        {

            return Objects.hash(super.hashCode(), scrollX, scrollY);
        }
    }

    public static final String STATE_ANIMATION = "ZoomView.State";
    /**
     * Synchronized so two callers cannot interleave stopping, checking and appending animations;
     * an equal target returns early with the tracker flag and overscroll left untouched.
     */
    public synchronized void animateTo(State desiredState, double duration)
    {
        IndefiniteAnimator animator = getAnimator();
        animator.stopAnimation();

        // Captured once so every frame blends from the same starting snapshot, not from the state
        // the previous frame produced.
        final State currentState = getCurrentState();
        if(currentState.equals(desiredState)) return;

        zoomTracker.setForcedAnimation(true);
        setOverscrollEnabled(false);

        // Stash interactive animations so they can't hamper.
        animator.purgeValues(v ->
        {
            switch (v.getName())
            {
                // Matched by name string, so this literal must equal the name the tracker gives
                // its own state animation.
                case "ZoomTracker.State":
                case STATE_ANIMATION:
                    return false;

                default:
                    return true;
            }
        });

        animator.appendAnimation(collector -> collector.add(
                new IndefiniteAnimator.InterpolatedValue(STATE_ANIMATION, 0, 1, duration)
                {
                    @Override
                    public void start() {}

                    @Override
                    public void onValueUpdated(double progress)
                    {
                        // Progress runs from 0 to 1 over the duration, and the tracker applies the
                        // blended state through the callback's onSetState.
                        zoomTracker.setInterpolatedState(currentState, desiredState, progress);
                    }

                    @Override
                    public void end()
                    {
                        // Restores what animateTo switched off, then reports the final zoom once,
                        // since frames sent through onSetState do not call the listener.
                        setOverscrollEnabled(true);
                        zoomTracker.setForcedAnimation(false);

                        if(onZoomListener != null)
                            onZoomListener.onZoomEnd(getZoomScale());
                    }

                }));
    }

    public void setOverscrollEnabled(boolean enabled)
    {
        int flag = enabled ? View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER;
        setOverScrollMode(flag);
    }

    public void setCurrentState(State state)
    {
        zoomTracker.setCurrentState(state);

        // The scale is applied about the gravity anchor point, and the stored scroll position then
        // overrides where that scaling left the content.
        ViewUtils.Point focal = getAnchorPoint();
        setContentScale(state.scale, state.scale, focal.x, focal.y);
        setScrollPos(state.scrollX, state.scrollY);
    }

    public State getCurrentState()
    {
        return (State)zoomTracker.getCurrentState();
    }

    public State getClosestStableState()
    {
        return (State)zoomTracker.getClosestStableState();
    }

    public double getZoomScale()
    {
        return zoomTracker.getCurrentState().scale;
    }

    public ViewUtils.Point getAnchorPoint()
    {
        return getGravity().getAnchor(ViewUtils.getSize(this));
    }

    public void setZoomScale(double zoom, ViewUtils.Point scrollPos)
    {
        ZoomTracker.State state = getCurrentState();

        // Keeps the current zoom limits and changes only the zoom and scroll, then animates there
        // over a duration of 0.3.
        State nextState = new State(state.farMinScale, state.minScale, state.maxScale, state.farMaxScale, zoom, scrollPos);

        animateTo(nextState, 0.3);
    }


    public void setOnZoomListener(OnZoomListener onZoomListener)
    {
        this.onZoomListener = onZoomListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Every event goes to the tracker and true is returned, so this view consumes the whole
        // gesture; performClick runs on each event, not only on a release.
        zoomTracker.onTouchEvent(event);
        performClick();
        return true;
    }

    @Override
    public boolean performClick()
    {
        return super.performClick();
    }
}
