/*
 * Mutable closed range [mMin, mMax] of doubles that can be grown to include values, tested for
 * membership, used to clamp, and sent through a Parcel. Nothing enforces mMin <= mMax; isValid
 * reports whether it holds. The no-argument constructor leaves the range at [0, 0].
 */
package se.synenia.media.reader.math;

import android.os.Parcel;
import android.os.Parcelable;

import se.synenia.media.reader.utils.MathUtils;

public class Interval implements Parcelable {
    public static final Creator<Interval> CREATOR = new Creator<Interval>() {
        @Override
        public Interval createFromParcel(Parcel in) {
            return new Interval(in);
        }

        @Override
        public Interval[] newArray(int size) {
            return new Interval[size];
        }
    };
    /**
     * These fields are public, so callers can change them directly without going through the
     * setters.
     */
    public double mMin = 0.0;
    public double mMax = 0.0;

    public Interval(double min, double max) {
        this.mMin = min;
        this.mMax = max;
    }

    public Interval(Interval other) {
        mMin = other.mMin;
        mMax = other.mMax;
    }

    /**
     * A degenerate interval holding only pivot, which expand can then widen.
     */
    public Interval(double pivot) {
        mMin = mMax = pivot;
    }

    public Interval() {
    }

    public final double getMin() {
        return mMin;
    }

    public final double getMax() {
        return mMax;
    }

    public final void setMin(double min) {
        mMin = min;
    }

    public final void setMax(double max) {
        mMax = max;
    }

    public final void set(double min, double max) {
        mMin = min;
        mMax = max;
    }

    public final void set(Interval other) {
        mMin = other.mMin;
        mMax = other.mMax;
    }

    public final boolean isValid() {
        return mMin <= mMax;
    }

    public final boolean isInside(double value) {
        return mMin <= value && value <= mMax;
    }

    /**
     * Widens the range only as far as needed to include value: [2, 5] expanded by 7 becomes [2,
     * 7], and expanded by 3 stays unchanged.
     */
    public final void expand(double value) {
        if (value < mMin) {
            mMin = value;
        }
        if (value > mMax) {
            mMax = value;
        }
    }

    public final double clamp(double value) {
        return MathUtils.clamp(value, mMin, mMax);
    }

    @Override
    public String toString() {
        return "[" + mMin + ", " + mMax + "]";
    }

    /**
     * Limits from above only and ignores mMin, so clampMax(-10) on [0, 5] returns -10.
     */
    public final double clampMax(double value) {
        return Math.min(value, mMax);
    }

    /**
     * Reads min and then max, the same order in which writeToParcel writes them.
     */
    public Interval(Parcel in) {
        mMin = in.readDouble();
        mMax = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(mMin);
        dest.writeDouble(mMax);
    }
}
