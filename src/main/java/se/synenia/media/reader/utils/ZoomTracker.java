/*
 * Tracks two-finger pinch gestures and animated state changes to keep a zoom scale inside a stable
 * range [minScale, maxScale], with rubber-band room out to farMinScale and farMaxScale. Touch
 * events go from onTouchEvent through the ScrollTracker into the private touch listener. The
 * listener starts a zoom when exactly two pointers are down and recomputes the scale from the
 * ratio of finger distances on each move. It ends the zoom when the count leaves two. After all
 * fingers lift, animateTo eases bounds and scale toward the closest stable state through the
 * IndefiniteAnimator, while forcedAnimation blocks touch input.
 */
package se.synenia.media.reader.utils;

import android.view.MotionEvent;

import java.util.Objects;

import se.synenia.media.reader.math.Vector;

public class ZoomTracker {
  private static final String TAG = ZoomTracker.class.getSimpleName();

  /**
   * Name given to the value that animateTo adds to the animator; animateTo also passes it to the
   * purgeValues filter before appending.
   */
  public static final String STATE_ANIMATION = "ZoomTracker.State";

  /**
   * Receives scale and pivot at the start, at each step and at the end of both pinches and
   * animations; onSetState gets every state applied by the setters and by each animation step.
   */
  public interface Callback {
    void onZoomStart(double scale, double pivotX, double pivotY);
    void onZoom(double scale, double pivotX, double pivotY);
    void onZoomEnd(double scale, double pivotX, double pivotY);
    void onSetState(State state);
  }

  public static class InvalidArgumentException extends Exception {
    public InvalidArgumentException(String s) {
      super(s);
    }
  }

  /**
   * Snapshot of the four bounds plus the scale; equals uses Double.compare on all five, so NaN
   * matches NaN but 0.0 does not match -0.0, and animateTo relies on it to skip no-op animations.
   */
  public static class State {
    public final double farMinScale;
    public final double minScale;
    public final double maxScale;
    public final double farMaxScale;
    public final double scale;

    public State(double farMinScale, double minScale, double maxScale, double farMaxScale, double scale) {
      this.farMinScale = farMinScale;
      this.minScale = minScale;
      this.maxScale = maxScale;
      this.farMaxScale = farMaxScale;
      this.scale = scale;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (o == null || getClass() != o.getClass())
        return false;
      State state = (State) o;
      return Double.compare(state.minScale, minScale) == 0 && Double.compare(state.maxScale, maxScale) == 0 && Double.compare(state.farMinScale, farMinScale) == 0 && Double.compare(state.farMaxScale, farMaxScale) == 0 && Double.compare(state.scale, scale) == 0;
    }

    @Override
    public int hashCode() {
      return Objects.hash(minScale, maxScale, farMinScale, farMaxScale, scale);
    }
  }

  /**
   * makeCurrentState snapshots the fields, makeStableState picks the settle target after a pinch,
   * and makeInterpolatedState blends two states, receiving 0 to 1 from animateTo.
   */
  public interface StateAdapter {
    State makeCurrentState(double farMinScale, double minScale, double maxScale, double farMaxScale, double scale);
    State makeStableState(double farMinScale, double minScale, double maxScale, double farMaxScale, double scale);
    State makeInterpolatedState(State leftEdgeState, State rightEdgeState, double fraction);
  }

  /**
   * The constructor enforces farMin <= min <= max <= farMax, but the setters and animation steps
   * overwrite these bounds without checking them.
   */
  private double minScale;
  private double maxScale;
  private double farMinScale;
  private double farMaxScale;

  /**
   * Scale when the current pinch began; zoom multiplies it by the distance ratio, so moves are
   * measured from the gesture start and do not compound.
   */
  private double startScale = 1;
  private double currentScale = 1;

  private boolean zooming = false;

  /**
   * Set while an animateTo animation runs, or through the setter; onTouchEvent drops all input
   * while it is true.
   */
  private boolean forcedAnimation = false;

  /**
   * Reused midpoint; getPivot refreshes it only while two fingers are down, otherwise it keeps the
   * last midpoint.
   */
  private Vector pivot = new Vector();

  private final ScrollTracker scrollTracker;
  private final TouchTracker touchTracker;
  private final IndefiniteAnimator animator;
  private final Callback callback;

  private MotionTrackingVector[] pointers = new MotionTrackingVector[2];

  /**
   * The two flags give one start/end pair per pinch; zoomEnded stays true until every finger
   * lifts.
   */
  private TouchTracker.Listener touchTrackerListener = new TouchTracker.Listener() {
    public boolean zoomStarted = false;
    public boolean zoomEnded = false;

    @Override
    public void onPointerDown(TouchTracker touchTracker, int index) {
      // Because zoomEnded must be false, going from two fingers to one and back to two does not
      // restart the zoom until all fingers have been up.
      if (touchTracker.countPointersDown() == 2 && !zoomStarted && !zoomEnded) {
        zoomStarted = true;
        zoomEnded = false;
        // A new pinch continues from the current scale rather than jumping back to a previous
        // gesture's start.
        startScale = currentScale;
        startZoom();
      }
    }

    @Override
    public void onPointerMove(TouchTracker touchTracker, int index) {
      if (zooming) {
        if(touchTracker.countPointersDown() == 2) {
          zoom();
        }
      }
    }

    @Override
    public void onPointerUp(TouchTracker touchTracker, int index) {
      // Also covers a third finger going down and then lifting while three were down; the count
      // returns to two, so the zoom is not ended.
      if (touchTracker.countPointersDown() != 2) {
        if (zoomStarted && !zoomEnded) {
          zoomEnded = true;
          zoomStarted = false;
          endZoom();
        }
      }
      // Once all fingers are lifted, settle back into the stable scale range
      if (touchTracker.countPointersDown() == 0 && zoomEnded) {
        Vector pivot = getPivot();
        animateTo(getClosestStableState(), pivot.x, pivot.y, 0.3);
        // Cleared so the next two-finger touch can start a new pinch.
        zoomEnded = false;
      }
    }

    @Override
    public void onScrollDeltaChanged(TouchTracker touchTracker, ViewUtils.Point scrollDelta) {

    }
  };

  private StateAdapter stateAdapter;

  /**
   * Equal bounds are allowed, so 1, 1, 1, 1 pins the range; the scale starts at 1 whatever the
   * bounds are.
   */
  public ZoomTracker(ScrollTracker scrollTracker,
                     double farMinScale, double minScale, double maxScale, double farMaxScale,
                     IndefiniteAnimator animator, Callback callback) throws InvalidArgumentException {
    if (farMinScale > minScale) throw new InvalidArgumentException("farMinScale > minScale, " + farMinScale + " > " + minScale);
    if (minScale > maxScale) throw new InvalidArgumentException("minScale > maxScale, " + minScale + " > " + maxScale);
    if (maxScale > farMaxScale) throw new InvalidArgumentException("maxScale > farMaxScale, " + maxScale + " > " + farMaxScale);
    this.minScale = minScale;
    this.maxScale = maxScale;
    this.farMinScale = farMinScale;
    this.farMaxScale = farMaxScale;
    this.animator = animator;
    this.callback = callback;
    this.stateAdapter = new StateAdapter() {
      @Override
      public State makeCurrentState(double farMinScale, double minScale, double maxScale, double farMaxScale, double currentScale) {
        return new State(farMinScale, minScale, maxScale, farMaxScale, currentScale);
      }

      @Override
      public State makeInterpolatedState(State leftEdgeState, State rightEdgeState, double fraction) {
        double minScale = MathUtils.lerp(leftEdgeState.minScale, rightEdgeState.minScale, fraction);
        double maxScale = MathUtils.lerp(leftEdgeState.maxScale, rightEdgeState.maxScale, fraction);
        double farMinScale = MathUtils.lerp(leftEdgeState.farMinScale, rightEdgeState.farMinScale, fraction);
        double farMaxScale = MathUtils.lerp(leftEdgeState.farMaxScale, rightEdgeState.farMaxScale, fraction);
        double scale = MathUtils.lerp(leftEdgeState.scale, rightEdgeState.scale, fraction);
        return new State(farMinScale, minScale, maxScale, farMaxScale, scale);
      }

      @Override
      public State makeStableState(double farMinScale, double minScale, double maxScale, double farMaxScale, double scale) {
        // With min 1 and max 4, a scale of 5.3 settles to 4 and a scale of 0.7 settles to 1.
        double clampedScale = Math.min(Math.max(scale, minScale), maxScale);
        return new State(farMinScale, minScale, maxScale, farMaxScale, clampedScale);
      }
    };
    this.scrollTracker = scrollTracker;
    touchTracker = scrollTracker.getTouchTracker();
  }

  private void endZoom() {
    zooming = false;
    Vector pivot = getPivot();
    callback.onZoomEnd(currentScale, pivot.x, pivot.y);
  }

  private Vector getPivot() {
    // After a finger lifts, endZoom therefore reports the last two-finger midpoint.
    if (touchTracker.countPointersDown() != 2) return pivot;
    touchTracker.getPointersDown(pointers);
    Vector firstFingerPos = pointers[0].getEndPos();
    Vector secondFingerPos = pointers[1].getEndPos();
    pivot.x = (firstFingerPos.x + secondFingerPos.x) / 2;
    pivot.y = (firstFingerPos.y + secondFingerPos.y) / 2;
    return pivot;
  }

  private void startZoom() {
    zooming = true;
    Vector pivot = getPivot();
    callback.onZoomStart(currentScale, pivot.x, pivot.y);
  }

  private void zoom() {
    if (touchTracker.countPointersDown() != 2) return;
    touchTracker.getPointersDown(pointers);
    double distanceStart = pointers[1].getStartDistance(pointers[0]);
    double distanceEnd = pointers[1].getEndDistance(pointers[0]);
    // Skips the update when either distance is zero, which avoids dividing by zero and collapsing
    // the scale to zero.
    if (distanceStart == 0d || distanceEnd == 0d) return;
    // Example: fingers that started 100 apart and are now 150 apart with startScale 2 give 3.0,
    // which then goes through rubberClamp with the four bounds.
    double zoomScale = distanceEnd / distanceStart;
    currentScale = MathUtils.rubberClamp(startScale * zoomScale, farMinScale, minScale, maxScale, farMaxScale);
    Vector pivot = getPivot();
    callback.onZoom(currentScale, pivot.x, pivot.y);
  }

  /**
   * Returns before setting forcedAnimation, and without any callbacks, when the target equals the
   * current snapshot. Otherwise forcedAnimation is set before queueing, so touches are blocked
   * from this point.
   */
  public synchronized void animateTo(State state, double x, double y, double duration) {
    animator.stopAnimation();
    State currentState = getCurrentState();
    if(currentState.equals(state)) return;
    forcedAnimation = true;
    animator.purgeValues(value -> !value.getName().equals(STATE_ANIMATION));
    animator.appendAnimation(animationCollector -> {
      // Each update blends from the snapshot taken when animateTo was called, not from the fields,
      // which change as the animation runs.
      animationCollector.add(new IndefiniteAnimator.InterpolatedValue(ZoomTracker.STATE_ANIMATION, 0d, 1d, duration) {
        @Override
        public void start() {
          if (callback != null) callback.onZoomStart(currentState.scale, x, y);
        }
        @Override
        public void end() {
          // Applies fraction 1 so the final fields land on the target no matter where the last
          // frame stopped.
          onValueUpdated(1d);
          if (callback != null) callback.onZoomEnd(state.scale, x, y);
          forcedAnimation = false;
        }

        @Override
        public void onValueUpdated(double value) {
          State tweenState = stateAdapter.makeInterpolatedState(currentState, state, value);
          minScale = tweenState.minScale;
          maxScale = tweenState.maxScale;
          farMinScale = tweenState.farMinScale;
          farMaxScale = tweenState.farMaxScale;
          // The tweened scale is rubber-clamped against the tweened bounds, not against the target
          // bounds.
          currentScale = MathUtils.rubberClamp(tweenState.scale, farMinScale, minScale, maxScale, farMaxScale);
          if (callback != null) {
            callback.onZoom(currentScale, x, y);
            callback.onSetState(tweenState);
          }
        }
      });
    });
  }

  public State getClosestStableState() {
    return stateAdapter.makeStableState(farMinScale, minScale, maxScale, farMaxScale, currentScale);
  }

  public State getCurrentState() {
    return stateAdapter.makeCurrentState(farMinScale, minScale, maxScale, farMaxScale, currentScale);
  }

  public boolean getForcedAnimation() {
    return forcedAnimation;
  }

  public double getScale() {
    return currentScale;
  }

  public void onTouchEvent(MotionEvent evt) {
    if(forcedAnimation) return;
    // The before and after calls wrap the listener dispatch, and afterTouchTracker receives the
    // value that beforeTouchTracker returned.
    boolean prevTracking = scrollTracker.beforeTouchTracker();
    scrollTracker.invokeTouchTracker(evt, touchTrackerListener);
    scrollTracker.afterTouchTracker(evt, prevTracking);
    // Any finger down stops whatever the animator is running.
    if(touchTracker.countPointersDown() > 0) {
      animator.stopAnimation();
    }
  }

  public void setCurrentState(State state) {
    animator.stopAnimation();
    minScale = state.minScale;
    maxScale = state.maxScale;
    farMinScale = state.farMinScale;
    farMaxScale = state.farMaxScale;
    // startScale is set too, so a pinch already in progress continues from the new scale; the
    // scale is not clamped against the new bounds.
    startScale = currentScale = state.scale;
    if (callback != null) callback.onSetState(state);
  }

  public synchronized void setForcedAnimation(boolean forcedAnimation) {
    this.forcedAnimation = forcedAnimation;
  }

  public void setInterpolatedState(State leftEdgeState, State rightEdgeState, double fraction) {
    // Applies the blended state at once, with no animation, and resets startScale the same way
    // setCurrentState does.
    State state = stateAdapter.makeInterpolatedState(leftEdgeState, rightEdgeState, fraction);
    minScale = state.minScale;
    maxScale = state.maxScale;
    farMinScale = state.farMinScale;
    farMaxScale = state.farMaxScale;
    startScale = currentScale = state.scale;
    if (callback != null) callback.onSetState(state);
  }

  public void setStateAdapter(StateAdapter stateAdapter) {
    // Affects later snapshots and settle targets; a queued animation calls the field on every
    // update, so it picks up the new adapter mid-run.
    this.stateAdapter = stateAdapter;
  }
}
