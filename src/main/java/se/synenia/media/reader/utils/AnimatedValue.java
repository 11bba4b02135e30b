/*
 * Queues float animation steps and plays them one after another with Android ValueAnimator,
 * passing each value to the subclass hook onValueUpdated. Callers add frames with to(), optionally
 * set the start with from(), then call animate(). animate() starts the first frame, and each
 * uncancelled end callback starts the next, until the queue is empty and onEnd fires.
 * stopAnimation cancels the running animator and uses a binary semaphore, paired with the release
 * in the end callback, to wait until the cancel has finished. All shared fields are guarded by the
 * instance monitor, including inside the listener callbacks.
 */
package se.synenia.media.reader.utils;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;

import java.util.LinkedList;
import java.util.List;

import se.synenia.media.reader.thread.BinarySemaphore;

/**
 * Various helpers for animating floats.
 *
 * TODO: Make this implement ValueAnimator instead perhaps?
 */
public abstract class AnimatedValue {
    public interface AnimationListener extends Animator.AnimatorListener,
                                               ValueAnimator.AnimatorUpdateListener {}

    /**
     * One queued step. Duration is in seconds, because startNextAnimation multiplies it by 1000 to
     * get milliseconds.
     */
    public static class Frame {
        private double targetValue;
        private double duration;
        private TimeInterpolator interpolator;

        public Frame(double targetValue, double duration, TimeInterpolator interpolator) {
            this.targetValue = targetValue;
            this.duration = duration;
            this.interpolator = interpolator;
        }
    }

    private static final String TAG = "AnimatedValue";

    /**
     * One listener serves as both lifecycle and update listener for every animator this instance
     * creates.
     */
    private AnimatedValue.AnimationListener animationListener = new AnimationListener() {
        @Override
        public void onAnimationStart(Animator animator) { }

        @Override
        public void onAnimationRepeat(Animator animator) { }

        @Override
        public void onAnimationCancel(Animator animator) {
            // Setting cancelled tells the end callback that follows the cancel to skip end actions
            // and chaining.
            synchronized (AnimatedValue.this) {
                cancelled = true;
                AnimatedValue.this.animator = null;

                ValueAnimator valueAnimator = (ValueAnimator)animator;
                // The value where the animation stopped becomes currentValue, so a later from()
                // continues from there.
                currentValue = (float)valueAnimator.getAnimatedValue();
                onValueUpdated(currentValue);
                onCancel();
            }
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            synchronized (AnimatedValue.this) {
                ValueAnimator valueAnimator = (ValueAnimator)animator;
                currentValue = (float)valueAnimator.getAnimatedValue();

                // After a cancel only the semaphore is released. Neither end actions nor onEnd
                // run.
                if (cancelled) {
                    cancelled = false;
                    stoppedSemaphore.release();
                    return; // Bail out if we got cancelled.
                }

                AnimatedValue.this.animator = null;
                onValueUpdated(currentValue);

                // End actions run after every frame that ends uncancelled, not just the last, and
                // they stay registered.
                for (Runnable runnable : endActions) {
                    runnable.run();
                }

                // Chains to the next queued frame. Only when the queue is empty does the whole
                // sequence end with onEnd.
                if (!startNextAnimation()) {
                    stoppedSemaphore.release();
                    onEnd(currentValue);
                }
            }
        }

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            synchronized (AnimatedValue.this) {
                AnimatedValue.this.currentValue = (float)valueAnimator.getAnimatedValue();
                onValueUpdated(AnimatedValue.this.currentValue);
            }
        }
    };

    private List<AnimatedValue.Frame> steps = new LinkedList<AnimatedValue.Frame>();
    private ValueAnimator animator;
    private float currentValue;
    private boolean cancelled = false;
    private BinarySemaphore stoppedSemaphore = new BinarySemaphore(true);
    private List<Runnable> endActions = new LinkedList<Runnable>();
    private double startValue;

    /**
     * Pops the first frame and animates from startValue to its target. Example: from(0).to(10,
     * 1).to(5, 0.5) first runs 0→10 over 1000 ms, then 10→5 over 500 ms. Returns false without
     * creating an animator when nothing is queued.
     */
    private synchronized boolean startNextAnimation() {
        if (steps.isEmpty()) {
            return false;
        }

        AnimatedValue.Frame step = steps.remove(0);
        animator = ValueAnimator.ofFloat((float)startValue, (float)step.targetValue);
        animator.addListener(animationListener);
        animator.addUpdateListener(animationListener);

        animator.setDuration((int)(1000 * step.duration));
        animator.setInterpolator(step.interpolator);
        // startValue moves to this frame's target, so the next frame begins where this one ends.
        startValue = step.targetValue;

        animator.start();
        return true;
    }

    public synchronized AnimatedValue addEndAction(Runnable runnable) {
        endActions.add(runnable);
        return this;
    }

    /**
     * Starts the animation.
     * Make sure you call method to(...), from(...) and/or addEndAction(...)
     * BEFORE you call this method, since some of those methods are not allowed
     * while an animation is running.
     */
    public synchronized void animate() {
        // A call while an animator runs is ignored; the queued frames are already being played.
        if (animator != null) {
            return;
        }

        onStart();

        // With no frames queued, onStart and onEnd both fire immediately, and onEnd gets the start
        // value.
        if (!startNextAnimation()) {
            onEnd((float)startValue);
        }
    }

    /**
     * Uses the current value as the start value of the next animation,
     * instead of some default value.
     */
    public synchronized AnimatedValue from() {
        // Stopping first means any queued frames are discarded and the animator is gone before the
        // start value changes.
        stopAnimation();
        startValue = currentValue;
        return this;
    }

    /**
     * Overrides the start value of the animation.
     * By default the animation will start on whatever
     * value the animation has when starting the animation.
     */
    public synchronized AnimatedValue from(double value) {
        stopAnimation();
        startValue = value;
        return this;
    }

    public boolean isAnimating() {
        return animator != null;
    }

    public void onCancel() {
    }

    public void onEnd(float value) {
    }

    public void onStart() {
    }

    public abstract void onValueUpdated(float value);

    /**
     * Stops a running animation synchronously (meaning that the method
     * will block until the animation has actually been stopped, not
     * just cancelled).
     */
    public synchronized boolean stopAnimation() {
        // Returns true only if an animator was running. In every case the queue is emptied and the
        // cancel flag is reset.
        boolean wasAnimating = false;

        if (animator != null) {
            wasAnimating = true;
            animator.cancel();
            animator = null;

            try {
                // Waits for the cancel to be handled by the listener, whose end callback releases
                // the semaphore in its cancelled branch.
                stoppedSemaphore.acquire();
            } catch (InterruptedException e) {
            }
        }

        steps.clear();
        cancelled = false;
        // This release leaves the semaphore available for the next stop, whether or not anything
        // was running.
        stoppedSemaphore.release();

        return wasAnimating;
    }

    /**
     * Adds an animation to the target value, uses ease out interpolator by default.
     */
    public synchronized AnimatedValue to(double targetValue, double duration) {
        // Each check logs and returns this without queuing, so a chain of calls continues with the
        // bad step dropped. A duration of zero is allowed.
        if (duration < 0) {
            Log.e(TAG, "Negative duration!", new Exception());
            return this;
        }
        if (Double.isNaN(targetValue)) {
            Log.e(TAG, "Target value is NaN!", new Exception());
            return this;
        }
        if (Double.isNaN(duration)) {
            Log.e(TAG, "Duration is NaN!", new Exception());
            return this;
        }
        // Each call gets a new DecelerateInterpolator, so no interpolator instance is shared
        // between frames.
        return to(targetValue, duration, new DecelerateInterpolator());
    }

    /**
     * Adds an animation to the target value.
     */
    public synchronized AnimatedValue to(double targetValue, double duration, TimeInterpolator interpolator) {
        if (duration < 0) {
            Log.e(TAG, "Negative duration!", new Exception());
            return this;
        }
        if (Double.isNaN(targetValue)) {
            Log.e(TAG, "Target value is NaN!", new Exception());
            return this;
        }
        if (Double.isNaN(duration)) {
            Log.e(TAG, "Duration is NaN!", new Exception());
            return this;
        }

        // Frames play in the order they were added.
        steps.add(new AnimatedValue.Frame(targetValue, duration, interpolator));
        return this;
    }
}
