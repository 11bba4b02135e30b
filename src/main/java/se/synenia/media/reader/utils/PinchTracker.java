/*
 * Turns raw two-finger touch events into a scale factor and reports it through a Callback as
 * started, updating and ended. A pinch's scale is the current distance between the two pointers
 * divided by their distance when the pinch began. That ratio is multiplied by the scale at pinch
 * start and passed through MathUtils.rubberClamp, which can go past min/max up to the overscale
 * bounds. When the fingers lift with the scale out of range, an AnimatedValue eases relativeScale
 * back. Its updates and end then go to the same callback.
 */
package se.synenia.media.reader.utils;

import android.view.MotionEvent;
import android.view.View;

public class PinchTracker {

    public interface ScaleValue {
        float immediateScale();
        float gestureScale();
        float absoluteScale();
    }

    public interface Callback {
        void onPinchZoomStarted(ScaleValue value);

        void onPinchZoom(ScaleValue scaleValue);

        void onPinchZoomEnded(ScaleValue value);
    }

    public static class ScaleValueHolder implements ScaleValue {

        private float immediateScale;
        private float gestureScale;
        private float absoluteScale;

        private ScaleValueHolder() {
        }

        @Override
        public float immediateScale() {
            return immediateScale;
        }

        @Override
        public float gestureScale() {
            return gestureScale;
        }

        @Override
        public float absoluteScale() {
            return absoluteScale;
        }

        public void set(double immediateScale, double gestureScale, double absoluteScale) {
            this.immediateScale = (float) immediateScale;
            this.gestureScale = (float) gestureScale;
            this.absoluteScale = (float) absoluteScale;
        }
    }

    private ScaleValueHolder scaleValue = new ScaleValueHolder();

    /**
     * Drives the snap-back after a gesture ends. Each frame recomputes absoluteScale the same way
     * the touch path does. The ended callback comes from onEnd here rather than from setIsZooming.
     */
    private AnimatedValue animatedValue = new AnimatedValue() {
        @Override
        public void onValueUpdated(float value) {
            double prev = relativeScale;
            relativeScale = value;
            absoluteScale = MathUtils.rubberClamp(zoomStartScale * relativeScale, minOverscale, minScale, maxScale, maxOverscale);
            scaleValue.set(relativeScale/prev, relativeScale, absoluteScale);
            if (callback != null) {
                callback.onPinchZoom(scaleValue);
            }
        }

        @Override
        public void onEnd(float value) {
            double prev = relativeScale;
            relativeScale = value;
            absoluteScale = MathUtils.rubberClamp(zoomStartScale * relativeScale, minOverscale, minScale, maxScale, maxOverscale);
            scaleValue.set(relativeScale/prev, relativeScale, absoluteScale);
            if (callback != null) {
                callback.onPinchZoomEnded(scaleValue);
            }
        }
    };

    private final View trackingView;
    /**
     * Example: minScale 1, maxScale 4, overscroll 1.5 gives minOverscale 0.667 and maxOverscale 6.
     * An overscroll below 1 is treated as 1.
     */
    private final double minScale, maxScale, minOverscale, maxOverscale;
    private double absoluteScale;
    private double relativeScale;
    private double zoomStartScale;
    private final MotionTrackingVector pointers[] = new MotionTrackingVector[]{
            new MotionTrackingVector(),
            new MotionTrackingVector()
    };

    private boolean isZooming = false;

    private Callback callback = null;

    public PinchTracker(View trackingView, double startingScale, double minScale, double maxScale, double overscroll) {
        this.trackingView = trackingView;
        this.relativeScale = 1.0;
        this.absoluteScale = startingScale;
        this.zoomStartScale = startingScale;
        this.minScale = minScale;
        this.maxScale = maxScale;
        this.minOverscale = minScale / Math.max(1.0, overscroll);
        this.maxOverscale = maxScale * Math.max(1.0, overscroll);
    }

    /**
     * Handles the edge transitions between not zooming and zooming. On start it resets
     * relativeScale to 1 and makes the current absoluteScale the base for the new pinch. On end it
     * reports ended directly only when the scale is in range and no animation is running.
     * Otherwise it leaves that report to the animation.
     */
    private void setIsZooming(boolean newValue) {
        boolean valid = absoluteScale >= minScale && absoluteScale <= maxScale;
        boolean animating = false;

        if (!isZooming && newValue) {
            isZooming = true;
            relativeScale = 1.0;
            zoomStartScale = absoluteScale;
            scaleValue.set(1.0, 1.0, absoluteScale);

            if (callback != null) {
                callback.onPinchZoomStarted(scaleValue);
            }

        } else if (isZooming && !newValue) {
            isZooming = false;

            if (valid && !animatedValue.isAnimating() && callback != null) {
                scaleValue.set(1.0, relativeScale, absoluteScale);
                callback.onPinchZoomEnded(scaleValue);
            }
        }

        // Animate back into the allowed range once the gesture has ended
        if (!isZooming && !valid && !animatedValue.isAnimating()) {

            double targetScale;
            if (absoluteScale < minScale) {
                targetScale = minScale;
                animating = true;
            } else if (absoluteScale > maxScale) {
                targetScale = maxScale;
                animating = true;
            } else {
                targetScale = absoluteScale;
                animating = false;
            }

            if (animating) {
                animatedValue.from(relativeScale).to(targetScale / zoomStartScale, 0.3).animate();
            }
        }
    }

    public boolean isZooming() {
        return isZooming;
    }

    public boolean onTouchEvent(MotionEvent ev) {

        int pi = ev.getActionIndex();
        // Only the first two pointer indices are tracked. Events for a third finger go unhandled
        // and return false.
        if (pi >= 2) {
            return false;
        }

        // Any touch cancels a running snap-back, so the new gesture continues from the current
        // scale.
        animatedValue.stopAnimation();

        float x = ev.getX(pi);
        float y = ev.getY(pi);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                pointers[pi].start(x, y);
                // On Android, getPointerCount on ACTION_POINTER_UP still counts the lifting
                // pointer. Lifting one of two fingers therefore leaves zooming on until the next
                // event shows a single pointer.
                setIsZooming(ev.getPointerCount() >= 2);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                setIsZooming(ev.getPointerCount() >= 2);
                break;

            case MotionEvent.ACTION_CANCEL:
                setIsZooming(ev.getPointerCount() >= 2);
                break;

            case MotionEvent.ACTION_MOVE:
                setIsZooming(ev.getPointerCount() >= 2);
                if (isZooming) {
                    // Indices 0 and 1 are used directly, not pointer IDs, so they follow whichever
                    // pointers hold those slots in this event.
                    for (int i = 0; i < pointers.length; i++) {
                        pointers[i].update(ev.getX(i), ev.getY(i));
                    }
                }
                if (trackingView != null) {
                    ev.transform(trackingView.getMatrix());
                }
                if (isZooming) {
                    // Example: fingers start 100 px apart and are now 150 px apart, so
                    // relativeScale is 1.5. With zoomStartScale 2 that gives 3 before rubberClamp.
                    double scaleFrom = pointers[1].getStartDistance(pointers[0]);
                    double scaleTo = pointers[1].getEndDistance(pointers[0]);

                    double prevScale;
                    // A zero distance would make the ratio zero or infinite, so that event is
                    // skipped.
                    if (scaleFrom != 0.0 && scaleTo != 0.0) {
                        prevScale = relativeScale;
                        relativeScale = scaleTo / scaleFrom;
                        absoluteScale = MathUtils.rubberClamp(zoomStartScale * relativeScale, minOverscale, minScale, maxScale, maxOverscale);
                        // The first value is the change since the previous event, e.g. 1.5 / 1.2 =
                        // 1.25.
                        scaleValue.set(relativeScale/prevScale, relativeScale, absoluteScale);

                        if (callback != null) {
                            callback.onPinchZoom(scaleValue);
                        }
                    }
                }
                break;
        }

        return true;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
