/*
 * Estimates a pointer's mean velocity over a recent time window and reports it when the touch
 * ends. Positions arrive either as scroll deltas through the TouchTracker listener callbacks or as
 * raw MotionEvent coordinates through onTouchEvent. Both paths feed one shared eight-slot ring
 * buffer, and each entry is stamped with SystemClock.elapsedRealtime milliseconds. On release the
 * buffer interpolates the position from timeWindow seconds before its newest sample, divides the
 * displacement by the elapsed time and hands the result to the Callback. NaN or infinite
 * intermediate values are logged and replaced by zero.
 */
package se.synenia.media.reader.utils;

import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import java.util.Locale;

import se.synenia.media.reader.math.Vector;

public class VelocityTracker implements TouchTracker.Listener {
    private static final String TAG = VelocityTracker.class.getSimpleName();

    /**
     * A position paired with the millisecond time it was recorded; the private constructor limits
     * creation to code inside VelocityTracker.
     */
    public static class PositionSample {
        public double x = 0d;
        public double y = 0d;
        public long mTime = 0L;

        private PositionSample() {
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "(%.2f, %.2f)@t = %d", x, y, mTime);
        }
    }

    public static class PositionSampleArray {
        /**
         * All eight sample objects are allocated up front and reused; once the buffer is full,
         * each add overwrites the oldest entry.
         */
        private final PositionSample[] mSamples = new PositionSample[8];
        /**
         * mSize counts valid samples (0 to 8) and mEnd is the slot for the next write, so the
         * newest sample sits at mEnd - 1 and the oldest at mEnd - mSize, wrapped modulo 8.
         */
        private int mSize = 0;
        private int mEnd = 0;

        public PositionSampleArray() {
            for (int i = 0; i < mSamples.length; i++) {
                mSamples[i] = new PositionSample();
            }
        }

        public final int getSize() {
            return mSize;
        }

        /**
         * Tells whether a physical slot currently holds a valid sample; with mEnd 2 and mSize 5
         * the valid slots are 5, 6, 7, 0, 1, so the range wraps and the second test decides.
         */
        private boolean inBounds(int index) {
            if (index < 0 || index >= mSamples.length) {
                return false;
            }

            int iFirst = MathUtils.mod(mEnd - mSize, mSamples.length);
            int iLast = MathUtils.mod(mEnd - 1, mSamples.length);

            if(iLast >= iFirst) {
                return index >= iFirst && index <= iLast;
            }
            else {
                return (index >= iFirst || index <= iLast);
            }
        }

        public final void add(final Vector point) {
            add(point.x, point.y);
        }

        /**
         * The time is taken when add runs, not from any event timestamp, so callers must add
         * samples as they happen.
         */
        public final void add(double x, double y) {

            mSamples[mEnd].x = x;
            mSamples[mEnd].y = y;
            mSamples[mEnd].mTime = SystemClock.elapsedRealtime();

            mEnd = (mEnd + 1) % mSamples.length;

            if (mSize < mSamples.length) {
                mSize += 1;
            }
        }

        /**
         * Only the counters are reset; the slot objects keep stale values but are no longer
         * treated as valid.
         */
        public void clear() {
            mSize = 0;
            mEnd = 0;
        }

        public PositionSample getFirstSample() {
            if (mSize == 0) {
                return null;
            }

            final int iFirst = MathUtils.mod(mEnd - mSize, mSamples.length);

            return mSamples[iFirst];
        }

        public PositionSample getLastSample() {
            if (mSize == 0) {
                return null;
            }

            final int iLast = MathUtils.mod(mEnd - 1, mSamples.length);

            return mSamples[iLast];
        }

        /**
         * Returns the position at sT, secondsAgo before the newest sample, by walking back from
         * the newest sample to the first one older than sT and interpolating toward the next newer
         * one. An exact time match returns the live buffer object rather than a copy, so callers
         * must not modify the result.
         */
        private PositionSample getSampleByTime(double secondsAgo) {
            if (mSize == 0) {
                return null;
            }

            final int iLast = MathUtils.mod(mEnd - 1, mSamples.length);

            // With a newest time of 5000 and secondsAgo 0.1, sT is 4900; the cast drops any
            // fractional millisecond.
            final long sT = mSamples[iLast].mTime - (long)(secondsAgo * 1000.0d);
            final int iFirst = MathUtils.mod(mEnd - mSize, mSamples.length);

            // A single sample cannot be interpolated, so its position is reused with time sT.
            if (mSize == 1) {
                final PositionSample r = new PositionSample();

                r.x = mSamples[iFirst].x;
                r.y = mSamples[iFirst].y;
                r.mTime = sT;

                if (Double.isNaN(r.x)) {
                    Log.e(TAG, "r.x = NaN = first sample.x");
                    r.x = 0d;
                }

                if (Double.isInfinite(r.x)) {
                    Log.e(TAG, "r.x = Infinity = first sample.x");
                    r.x = 0d;
                }

                if (Double.isNaN(r.y)) {
                    Log.e(TAG, "r.y = NaN = first sample.y");
                    r.y = 0d;
                }

                if (Double.isInfinite(r.y)) {
                    Log.e(TAG, "r.y = Infinity = first sample.y");
                    r.y = 0d;
                }

                return r;
            }

            // If no sample is older than sT, the loop ends without a break and iStart stays at the
            // oldest slot; d below then exceeds 1, so the position is extrapolated linearly beyond
            // the oldest sample.
            int iStart = iFirst;
            for (int i = 0; i < mSize; i++) {
                final int idx = MathUtils.mod(iLast - i, mSamples.length);

                if (mSamples[idx].mTime == sT) {

                    if (Double.isNaN(mSamples[idx].x)) {
                        Log.e(TAG, "sample.x = NaN = explicit sample");
                    }

                    if (Double.isInfinite(mSamples[idx].x)) {
                        Log.e(TAG, "sample.x = Infinity = explicit sample");
                    }

                    if (Double.isNaN(mSamples[idx].y)) {
                        Log.e(TAG, "sample.y = NaN = explicit sample");
                    }

                    if (Double.isInfinite(mSamples[idx].y)) {
                        Log.e(TAG, "sample.y = Infinity = explicit sample");
                    }

                    return mSamples[idx];
                }

                if (mSamples[idx].mTime < sT) {
                    iStart = idx;
                    break;
                }
            }

            // Reached only when even the newest sample is older than sT, which needs a negative
            // window; the newest position is reused with time sT.
            if (iStart == iLast) {
                final PositionSample r = new PositionSample();
                r.x = mSamples[iLast].x;
                r.y = mSamples[iLast].y;
                r.mTime = sT;

                if (Double.isNaN(r.x)) {
                    Log.e(TAG, "r.x = NaN = last sample.x");
                    r.x = 0d;
                }

                if (Double.isInfinite(r.x)) {
                    Log.e(TAG, "r.x = Infinity = last sample.x");
                    r.x = 0d;
                }

                if (Double.isNaN(r.y)) {
                    Log.e(TAG, "r.y = NaN = last sample.y");
                    r.y = 0d;
                }

                if (Double.isInfinite(r.y)) {
                    Log.e(TAG, "r.y = Infinity = last sample.y");
                    r.y = 0d;
                }

                return r;
            }

            // Samples added within the same millisecond share a timestamp, so this skips forward
            // past them to keep the divisor below nonzero; it also stops on leaving the valid
            // range or on wrapping back to iStart.
            int iEnd = MathUtils.mod(iStart + 1, mSamples.length);
            while (mSamples[iEnd].mTime == mSamples[iStart].mTime && inBounds(iEnd) && iEnd != iStart) {
                iEnd = MathUtils.mod(iEnd + 1, mSamples.length);
            }

            // Without a later sample of a different time, iStart's position is returned as is;
            // this branch skips the finite-value checks.
            if (!inBounds(iEnd) || iEnd == iStart) {
                final PositionSample r = new PositionSample();
                r.x = mSamples[iStart].x;
                r.y = mSamples[iStart].y;
                r.mTime = sT;
                return r;
            }

            // Interpolate linearly between the samples at iStart and iEnd
            final double Dx = (mSamples[iStart].x - mSamples[iEnd].x);
            final double Dy = (mSamples[iStart].y - mSamples[iEnd].y);
            final double Dt = (double)(mSamples[iEnd].mTime - sT);

            // d is the share of the iStart-to-iEnd interval lying between sT and iEnd. Example:
            // start (0, 0) at 1000, end (10, 0) at 1100, sT 1050 gives Dt 50, d 0.5, and x = 10 +
            // (-10 × 0.5) = 5.
            final double d = Dt / (double)(mSamples[iEnd].mTime - mSamples[iStart].mTime);

            final PositionSample r = new PositionSample();

            r.x = mSamples[iEnd].x + Dx * d;
            r.y = mSamples[iEnd].y + Dy * d;
            r.mTime = sT;

            // Each non-finite coordinate is logged with the indices and times needed to trace it,
            // then reset to 0.
            if (Double.isNaN(r.x)) {
                Log.e(TAG, "r.x = NaN = " + mSamples[iEnd].x + " + " + Dx + " * " + d);
                Log.e(TAG, "iEnd = " + iEnd + ", iStart = " + iStart + ", samples.length = " + mSamples.length + ", size = " + mSize + ", iFirst = " + iFirst + ", iLast = " + iLast);
                Log.e(TAG, "eT = " + mSamples[iEnd].mTime + ", sT = " + mSamples[iStart].mTime);
                r.x = 0d;
            }

            if (Double.isInfinite(r.x)) {
                Log.e(TAG, "r.x = Infinity = " + mSamples[iEnd].x + " + " + Dx + " * " + d);
                Log.e(TAG, "iEnd = " + iEnd + ", iStart = " + iStart + ", samples.length = " + mSamples.length + ", size = " + mSize + ", iFirst = " + iFirst + ", iLast = " + iLast);
                Log.e(TAG, "eT = " + mSamples[iEnd].mTime + ", sT = " + mSamples[iStart].mTime);
                r.x = 0d;
            }

            if (Double.isNaN(r.y)) {
                Log.e(TAG, "r.y = NaN = " + mSamples[iEnd].y + " + " + Dy + " * " + d);
                Log.e(TAG, "iEnd = " + iEnd + ", iStart = " + iStart + ", samples.length = " + mSamples.length + ", size = " + mSize + ", iFirst = " + iFirst + ", iLast = " + iLast);
                Log.e(TAG, "eT = " + mSamples[iEnd].mTime + ", sT = " + mSamples[iStart].mTime);
                r.y = 0d;
            }

            if (Double.isInfinite(r.y)) {
                Log.e(TAG, "r.y = Infinity = " + mSamples[iEnd].y + " + " + Dy + " * " + d);
                Log.e(TAG, "iEnd = " + iEnd + ", iStart = " + iStart + ", samples.length = " + mSamples.length + ", size = " + mSize + ", iFirst = " + iFirst + ", iLast = " + iLast);
                Log.e(TAG, "eT = " + mSamples[iEnd].mTime + ", sT = " + mSamples[iStart].mTime);
                r.y = 0d;
            }

            return r;
        }

        /**
         * Writes the mean velocity, in position units per second, into the caller's Vector. It
         * stays zero when the buffer is empty or when the start time equals the newest time, for
         * example with one sample and a window of 0.
         */
        public final void getMeanVelocitySince(final Vector velocity, double secondsAgo) {

            velocity.x = 0d;
            velocity.y = 0d;

            if (mSize == 0) {
                return;
            }

            final PositionSample sStart = getSampleByTime(secondsAgo);

            if (sStart == null) {
                return;
            }

            final int iLast = MathUtils.mod(mEnd - 1, mSamples.length);
            final PositionSample sEnd = mSamples[iLast];

            if (sEnd.mTime == sStart.mTime) {
                return;
            }

            // Continuing the example, start x 5 at 1050 and end x 10 at 1100 span 0.05 s, giving a
            // velocity x of 100 per second.
            double elapsedSeconds = (sEnd.mTime - sStart.mTime) / 1000d;

            velocity.x = (sEnd.x - sStart.x) / elapsedSeconds;
            velocity.y = (sEnd.y - sStart.y) / elapsedSeconds;

            if (Double.isNaN(velocity.x)) {
                Log.e(TAG, "velocity.x = NaN = (" + sEnd.x + " - " + sStart.x + ") / " + elapsedSeconds);
                velocity.x = 0d;
            }

            if (Double.isInfinite(velocity.x)) {
                Log.e(TAG, "velocity.x = Infinity = (" + sEnd.x + " - " + sStart.x + ") / " + elapsedSeconds);
                velocity.x = 0d;
            }

            if (Double.isNaN(velocity.y)) {
                Log.e(TAG, "velocity.y = NaN = (" + sEnd.y + " - " + sStart.y + ") / " + elapsedSeconds);
                velocity.y = 0d;
            }

            if (Double.isInfinite(velocity.y)) {
                Log.e(TAG, "velocity.y = Infinity = (" + sEnd.y + " - " + sStart.y + ") / " + elapsedSeconds);
                velocity.y = 0d;
            }
        }
    }

    /**
     * Window length in seconds, passed as secondsAgo when the velocity is computed.
     */
    private final double timeWindow;
    /**
     * Reused for every release and overwritten each time, so no Vector is allocated per gesture.
     */
    private final Vector meanVelocity = new Vector();
    private final PositionSampleArray positionSamples = new PositionSampleArray();
    private final Callback callback;
    private boolean trackingEnabled = true;
    /**
     * Set false when a second pointer goes down and true again only on the next ACTION_DOWN, so
     * moves in between are not sampled.
     */
    private boolean validSession = true;

    public interface Callback {
        /**
         * Receives the computed velocity, zero when nothing was sampled, along with the current
         * tracking flag.
         */
        void onActionUp(double velocityX, double velocityY, boolean trackingEnabled);
    }

    public VelocityTracker(double timeWindow, Callback callback) {
        this.timeWindow = timeWindow;
        this.callback = callback;
    }

    public boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    @Override
    public void onScrollDeltaChanged(TouchTracker touchTracker, ViewUtils.Point delta) {
        if (trackingEnabled) {
            positionSamples.add(delta.x, delta.y);
        }
    }

    @Override
    public void onPointerDown(TouchTracker touchTracker, int id) {
        // No-op
    }

    @Override
    public void onPointerMove(TouchTracker touchTracker, int id) {
        // No-op
    }

    /**
     * Reports only after the last pointer lifts, then clears the buffer so the next gesture starts
     * empty.
     */
    @Override
    public void onPointerUp(TouchTracker touchTracker, int id) {
        if (touchTracker.countPointersDown() == 0) {
            positionSamples.getMeanVelocitySince(meanVelocity, timeWindow);
            callback.onActionUp(meanVelocity.x, meanVelocity.y, trackingEnabled);
            positionSamples.clear();
        }
    }

    /**
     * Raw-event path. Unlike onPointerUp, ACTION_UP does not clear the buffer here; clearing waits
     * for the next ACTION_DOWN.
     */
    public void onTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                positionSamples.clear();
                if (trackingEnabled) {
                    positionSamples.add(motionEvent.getX(), motionEvent.getY());
                }
                validSession = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (trackingEnabled && validSession) {
                    positionSamples.add(motionEvent.getX(), motionEvent.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
                positionSamples.getMeanVelocitySince(meanVelocity, timeWindow);
                callback.onActionUp(meanVelocity.x, meanVelocity.y, trackingEnabled);
                break;
            // Because the buffer is cleared and further moves are blocked, the later ACTION_UP
            // reports zero velocity.
            case MotionEvent.ACTION_POINTER_DOWN:
                // end tracking session
                positionSamples.clear();
                validSession = false;
                break;
        }
    }

    /**
     * Clearing on every toggle keeps samples from before the change out of the next velocity.
     */
    public void setTrackingEnabled(boolean trackingEnabled) {
        this.trackingEnabled = trackingEnabled;
        this.positionSamples.clear();
    }
}
