package se.synenia.media.reader.utils;

import android.animation.TimeInterpolator;
import android.view.Choreographer;
import android.view.animation.DecelerateInterpolator;

import com.google.android.gms.common.util.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * An animator that keeps a set of parameters, called Values, and updates them all at once.
 */
public class IndefiniteAnimator {
    private static final String TAG = "IndefiniteAnimator";
    /**
     * Callback that adds values to the animator through a {@link ValueCollector}.
     */
    public interface Initializer {
        /**
         * Called inside the animator's lock; every value added here is started and animated from
         * the next frame.
         */
        void onInitialize(ValueCollector source);
    }

    /**
     * Animates one or more double values that decelerate with a constant acceleration
     * against the direction of velocity, optionally bouncing at bounds.
     */
    public abstract static class DeceleratingValue extends Value {
        // Initial position
        private final double[] startPos;
        // Initial velocity
        private final double[] startVelocity;
        // Acceleration (not force)
        private final double[] acceleration;
        // Optional minimum result. If set, this.boundsSet is true.
        private final double[] minPos;
        // Optional maximum result. If set, this.boundsSet is true.
        // If this is set, it must not be smaller than the corresponding this.minPos.
        private final double[] maxPos;
        // Intermediate result - holds the output
        private final double[] outPos;
        // Where to "bounce" at the end of the animation
        private final double[] bounceLimits;
        // Bounciness parameter
        private final double springForceConstant;
        // If set, call this when one axis hits its limit
        private AtLimitListener atLimitListener = null;
        // Array parallel to startPos that reflects whether each axis needs acceleration,
        // reaches its bounce limit, or has run out of speed.
        private final State[] states;
        // Whether atLimitListener has been called for each sliding axis
        private boolean[] atLimitCalled;
        // Time at which the velocity reaches zero, or -1 if unknown
        private double maxT;
        // Whether minPos and maxPos are set
        private final boolean boundsSet;

        /**
         * Without bounds; springForceConstant doubles as the deceleration here, so motion stops at
         * maxT = |v0| / |springForceConstant|.
         */
        public DeceleratingValue(final String name, double[] startPos,
                                 final double[] startVelocity,
                                 final double springForceConstant)
                throws InvalidArgumentException {
            super(name);
            if (startPos.length != startVelocity.length) {
                throw new InvalidArgumentException("startPos.length != startVelocity.length");
            }
            this.name = name;
            this.startPos = Arrays.copyOf(startPos, startPos.length);
            this.startVelocity = Arrays.copyOf(startVelocity, startVelocity.length);
            // Acceleration points against the start velocity. A zero velocity makes the scale 0/0,
            // giving NaN, which later marks the axis as not animating.
            this.acceleration = Arrays.copyOf(startVelocity, startVelocity.length);
            setMagnitude(this.acceleration, this.acceleration, -Math.abs(springForceConstant));
            this.maxT = (springForceConstant == 0) ? -1
                    : magnitude(this.startVelocity) / Math.abs(springForceConstant);
            this.boundsSet = false;
            this.minPos = null;
            this.maxPos = null;
            this.outPos = Arrays.copyOf(startPos, startPos.length);
            this.bounceLimits = new double[startPos.length];
            this.springForceConstant = springForceConstant;
            this.states = new State[startPos.length];
            initStates();
        }

        /**
         * With bounds; every axis needs minPos[i] <= maxPos[i], and all arrays must match startPos
         * in length.
         */
        public DeceleratingValue(final String name, double[] startPos, final double[] startVelocity,
                                 final double deceleration, final double springForceConstant,
                                 final double[] minPos, final double[] maxPos)
                throws InvalidArgumentException {
            super(name);
            if (startPos.length != startVelocity.length) {
                throw new InvalidArgumentException("startPos.length != startVelocity.length");
            }
            if (startPos.length != minPos.length) {
                throw new InvalidArgumentException("startPos.length != minPos.length");
            }
            if (startPos.length != maxPos.length) {
                throw new InvalidArgumentException("startPos.length != maxPos.length");
            }
            for (int i = 0; i < minPos.length; ++i) {
                if (minPos[i] > maxPos[i]) {
                    throw new InvalidArgumentException(
                            String.format(Locale.US, "minPos[%d] > maxPos[%d], %f > %f",
                                    i, i, minPos[i], maxPos[i])
                    );
                }
            }
            this.name = name;
            this.startPos = Arrays.copyOf(startPos, startPos.length);
            this.startVelocity = Arrays.copyOf(startVelocity, startVelocity.length);
            this.acceleration = Arrays.copyOf(startVelocity, startVelocity.length);
            setMagnitude(this.acceleration, this.acceleration, -Math.abs(deceleration));
            this.boundsSet = true;
            this.minPos = Arrays.copyOf(minPos, minPos.length);
            this.maxPos = Arrays.copyOf(maxPos, maxPos.length);
            this.outPos = Arrays.copyOf(startPos, startPos.length);
            this.bounceLimits = new double[startPos.length];
            this.springForceConstant = springForceConstant;
            this.states = new State[startPos.length];
            initStates();

            double calculatedMaxT = (deceleration == 0) ? -1
                    : magnitude(this.startVelocity) / Math.abs(deceleration);

            // A zero start velocity gives 0/0 = NaN here, and it is mapped to -1, meaning unknown.
            this.maxT = Double.isNaN(calculatedMaxT) ? -1 : calculatedMaxT;
        }

        /**
         * Computes the position of axis i while bouncing against its limit at time t.
         */
        private double bounce(double unboundedPos, int i, double t) {
            if (Double.isNaN(this.acceleration[i])) {
                this.states[i] = State.STOPPED;
                return this.bounceLimits[i];
            }
            // Note that a is divided by 2
            double z = solveQuadratic(this.acceleration[i] / 2, this.startVelocity[i],
                    this.startPos[i], this.bounceLimits[i]);

            // z is NaN when the limit is never reached
            if (Double.isNaN(z)) {
                // Return an unbounded value
                return unboundedPos;
            }

            // maxT measures the whole vector's motion, so it ends this axis once both the hit time
            // and now lie past the stop.
            if (this.maxT >= 0 && z > this.maxT && t > this.maxT) {
                // The limit would only be reached after the motion has stopped
                this.states[i] = State.STOPPED;
                return unboundedPos;
            }

            // Calculate at which v we hit the wall
            double v = this.startVelocity[i] + this.acceleration[i] * z;

            // Dampen.
            double omega = Math.sqrt(this.springForceConstant / 1);
            double bounceAcceleration = v / omega;

            double relativeT = t - z;
            // Half of one oscillation period; with springForceConstant = 4, omega = 2, so the
            // bounce lasts pi/2 s.
            double period = (2 * Math.PI / omega) / 2;
            double lap = relativeT / period;
            if (lap >= 1) {
                this.states[i] = State.STOPPED;
                return this.bounceLimits[i];
            }
            double friction = (1 - lap);
            double r = bounceAcceleration * friction * Math.sin(omega * relativeT);
            double newPos = this.bounceLimits[i] + r;

            AtLimitListener listener = this.atLimitListener;
            if (listener != null) {
                listener.atLimit(this, i, t, relativeT, this.bounceLimits[i], v, newPos,
                        bounceAcceleration);
            }

            return newPos;
        }

        /**
         * Axes that start outside their bounds slide back. The rest decelerate unless their
         * acceleration is zero or NaN.
         */
        private void initStates() {
            for (int i = 0; i < this.states.length; ++i) {
                if (this.boundsSet && this.startPos[i] < this.minPos[i]) {
                    this.states[i] = State.SLIDING;
                    this.bounceLimits[i] = this.minPos[i];
                } else if (this.boundsSet && this.startPos[i] > this.maxPos[i]) {
                    this.states[i] = State.SLIDING;
                    this.bounceLimits[i] = this.maxPos[i];
                } else if (!Double.isNaN(this.acceleration[i]) && (this.acceleration[i] != 0)) {
                    this.states[i] = State.DECELERATING;
                } else {
                    this.states[i] = State.STOPPED;
                }
            }
        }

        private double magnitude(double[] arr) {
            double sum = 0.0;
            for (double i : arr) {
                sum += i * i;
            }

            return Math.sqrt(sum);
        }

        /**
         * Writes source, scaled to the given magnitude, into destination.
         */
        private void setMagnitude(double[] destination, double[] source, double magnitude) {
            // A zero-length source gives NaN factors; the constructors rely on that to flag axes
            // with no velocity.
            double factor = magnitude / magnitude(source);
            for (int i = 0; i < source.length; ++i) {
                destination[i] = source[i] * factor;
            }
        }

        /**
         * Returns the root t of a*t*t + v*t + y = limit that uses the negative square root.
         */
        private double solveQuadratic(double a, double v, double y, double limit) {
            double discrim = Math.sqrt(limit / a + v * v / (4 * a * a) - y / a);

            return -discrim - v / (2 * a);
        }

        @Override
        public boolean animate(double elapsedSeconds) {
            // Axes that are out of bounds slide back within bounds over 300 ms.
            boolean done = true;
            // Whether no axis got past the early exits below
            boolean noAxisUpdated = true;
            // Only unbounded values may end purely on time, since bounded ones can still be
            // bouncing.
            boolean animationDone = this.maxT >= 0 && elapsedSeconds >= this.maxT && !this.boundsSet;
            for (int i = 0; i < this.startPos.length; ++i) {
                if (this.states[i] == State.SLIDING) {
                    // Sliding is a linear 0.3 s move from startPos to the bounce limit.
                    double t = Math.min(elapsedSeconds, 0.3d);
                    this.outPos[i] = MathUtils.lerp(this.startPos[i], this.bounceLimits[i],
                            t / 0.3d);

                    if (elapsedSeconds <= 0.3d) {
                        done = false;
                    } else {
                        this.states[i] = State.STOPPED;
                    }
                    AtLimitListener listener = this.atLimitListener;
                    if (listener != null) {
                        // atLimitCalled exists only after setAtLimitListener, which allocates it,
                        // so a listener must be set through that method.
                        if (!this.atLimitCalled[i]) {
                            listener.atLimit(this, i,
                                    elapsedSeconds, elapsedSeconds,
                                    this.bounceLimits[i],
                                    this.startVelocity[i],
                                    this.startPos[i], 0
                            );
                            this.atLimitCalled[i] = true;
                        }
                    }
                } else {
                    if (Double.isNaN(this.acceleration[i])) {
                        // Not animating
                        this.outPos[i] = this.startPos[i];
                        continue;
                    }
                    if ((this.maxT >= 0) && (this.states[i] == State.DECELERATING)) {
                        if (elapsedSeconds > this.maxT) {
                            this.states[i] = State.STOPPED;
                            continue;
                        }
                    }
                    // Unbounded kinematic position. The state check below switches to bouncing
                    // once it crosses a bound.
                    double newPos = this.startPos[i] +
                            this.startVelocity[i] * elapsedSeconds +
                            this.acceleration[i] * elapsedSeconds * elapsedSeconds / 2;
                    if ((this.states[i] == State.DECELERATING) && this.boundsSet) {
                        if (newPos < this.minPos[i]) {
                            this.states[i] = State.BOUNCING;
                            this.bounceLimits[i] = this.minPos[i];
                        } else if (newPos > this.maxPos[i]) {
                            this.states[i] = State.BOUNCING;
                            this.bounceLimits[i] = this.maxPos[i];
                        }
                    }
                    switch (this.states[i]) {
                        case DECELERATING:
                            this.outPos[i] = newPos;
                            done = false;
                            break;
                        case BOUNCING:
                            this.outPos[i] = bounce(newPos, i, elapsedSeconds);
                            done = false;
                            break;
                        default:
                            break;
                    }
                }
                noAxisUpdated = false;
            }

            // Ends when no axis is still moving. When one is, only the time limit on unbounded
            // values can end it.
            boolean finished = (!noAxisUpdated && !done) ? animationDone : true;

            // Called on every frame, including the final one, so listeners always see the resting
            // position.
            onValueUpdated(this.outPos);

            return !finished;
        }

        public abstract void onValueUpdated(double[] value);

        public enum State {
            // Moving and slowing down
            DECELERATING,
            // Bouncing against a limit
            BOUNCING,
            // The value is out of bounds and needs to move back in bounds
            SLIDING,
            // There's no animation at play for this axis.
            STOPPED
        }

        /**
         * Resets the per-axis "already notified" flags as well.
         */
        public void setAtLimitListener(final AtLimitListener atLimitListener) {
            this.atLimitListener = atLimitListener;
            this.atLimitCalled = new boolean[this.startPos.length];
        }

        @Override
        public String toString() {
            return this.name + "@" + this.animatorName;
        }
    }

    /**
     * Called when an axis of a {@link DeceleratingValue} reaches one of its limits.
     */
    public interface AtLimitListener {
        void atLimit(Value value, int i, double t, double timeSinceBounce,
                     double bouncePos, double bounceSpeed, double newPos,
                     double bounceAcceleration);
    }

    public static class InvalidArgumentException extends Exception {
        public InvalidArgumentException(String msg) {
            super(msg);
        }
    }

    /**
     * Animates a single value from one number to another over a fixed duration,
     * using an interpolator.
     */
    public abstract static class InterpolatedValue extends Value {
        private final double fromValue;
        private final double toValue;
        private final double duration;
        private final TimeInterpolator interpolator;

        public InterpolatedValue(String name, double from, double to, double duration) {
            this(name, from, to, duration, new DecelerateInterpolator());
        }

        public InterpolatedValue(String name, double from, double to, double duration,
                                 final TimeInterpolator interpolator) {
            super(name);
            this.fromValue = from;
            this.toValue = to;
            this.duration = duration;
            this.interpolator = interpolator;
        }

        @Override
        public boolean animate(double elapsedSeconds) {
            boolean stop = false;
            double t = elapsedSeconds;
            if (t >= this.duration) {
                stop = true;
                t = this.duration;
            }
            // A zero duration makes progress NaN; the value still stops on the first frame.
            double progress = t / this.duration;
            double valueProgress = this.interpolator.getInterpolation((float)progress);
            this.onValueUpdated(MathUtils.lerp(this.fromValue, this.toValue, valueProgress));
            return !stop;
        }

        @Override
        public void start() {
        }

        @Override
        public void end() {
        }

        public abstract void onValueUpdated(double value);
    }

    /**
     * A single animated value, updated by the animator on every frame.
     */
    public abstract static class Value {
        public String animatorName;
        public String name;
        public boolean firstFrame = true;
        /**
         * Filled in by the frame callback on the value's first frame.
         */
        public long startTimeNanos = 0;

        public Value(String name) {
            this.name = name;
        }

        /**
         * Modify the value. Return true if you're not done.
         *
         * @param elapsedSeconds Seconds since the first frame of this value.
         * @return Still animating?
         */
        public abstract boolean animate(double elapsedSeconds);

        public abstract void start();

        public abstract void end();

        public String getName() {
            return this.name;
        }

        public void setAnimatorName(final String animatorName) {
            this.animatorName = animatorName;
        }

        @Override
        public String toString() {
            return this.getClass().getSimpleName() + "." + this.name + "@" + this.animatorName;
        }
    }

    /**
     * Adds values to the animator from an {@link Initializer}.
     */
    public class ValueCollector {
        /**
         * Appends directly to the animator's list; must only be called during onInitialize, while
         * the lock is held.
         */
        public void add(Value value) {
            IndefiniteAnimator.this.values.add(value);
        }
    }

    private final List<Value> values = new ArrayList<>();
    private final ValueCollector valueCollector = new ValueCollector();
    private final Choreographer choreographer = Choreographer.getInstance();
    private final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            // Locks against start, stop, append and purge, which change the list from other calls.
            synchronized (IndefiniteAnimator.this) {
                Iterator<Value> iter = IndefiniteAnimator.this.values.iterator();
                while (iter.hasNext()) {
                    Value value = iter.next();
                    // Time is measured from the first frame the value is animated in.
                    if (value.firstFrame) {
                        value.startTimeNanos = frameTimeNanos;
                        value.firstFrame = false;
                    }
                    long timeSinceStartNanos = frameTimeNanos - value.startTimeNanos;
                    // Nanoseconds to seconds: 16,666,667 ns gives about 0.0167 s.
                    double elapsedSeconds = (double)timeSinceStartNanos / 1_000_000_000d;
                    if (!value.animate(elapsedSeconds)) {
                        value.end();
                        iter.remove();
                    }
                }
                // The callback reposts itself only while values remain, so the loop stops once
                // every value is done.
                if (!IndefiniteAnimator.this.values.isEmpty()) {
                    IndefiniteAnimator.this.choreographer.postFrameCallback(this);
                }
            }
        }
    };
    private final String name;

    public IndefiniteAnimator(final String name) {
        this.name = name;
    }

    /**
     * Adds more values without stopping the running ones. The frame callback is only posted
     * if no values were running before.
     */
    public synchronized void appendAnimation(final Initializer initializer) {
        int previousSize = this.values.size();
        initializer.onInitialize(this.valueCollector);
        int valuesSize = this.values.size();
        for (int i = previousSize; i < valuesSize; ++i) {
            Value value = this.values.get(i);
            value.setAnimatorName(this.name);
            value.start();
        }

        // When values were already running, the callback is already posted; posting it again would
        // run frames twice.
        if (previousSize == 0) {
            this.choreographer.postFrameCallback(this.frameCallback);
        }
    }

    /**
     * Ends and removes every value for which the predicate returns false.
     */
    public synchronized List<Value> purgeValues(Predicate<Value> purge) {
        Iterator<Value> iter = this.values.iterator();
        while (iter.hasNext()) {
            Value value = iter.next();

            // Stop if purge is false
            if (!purge.apply(value)) {
                value.end();
                iter.remove();
            }
        }

        if (this.values.isEmpty()) {
            this.choreographer.removeFrameCallback(this.frameCallback);
        }

        return this.values;
    }

    /**
     * Replaces the running values with the ones added by the initializer.
     */
    public synchronized void startAnimation(final Initializer initializer) {
        // Ends and clears the old values first, so only the new ones get started.
        stopAnimation();
        initializer.onInitialize(this.valueCollector);
        for (Value value : this.values) {
            value.setAnimatorName(this.name);
            value.start();
        }
        this.choreographer.postFrameCallback(this.frameCallback);
    }

    /**
     * Ends and removes all values.
     */
    public synchronized void stopAnimation() {
        this.choreographer.removeFrameCallback(this.frameCallback);
        for (Value value : this.values) {
            value.end();
        }
        this.values.clear();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " - " + this.name;
    }
}
