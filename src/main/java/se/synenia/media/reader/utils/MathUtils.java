package se.synenia.media.reader.utils;

public class MathUtils
{
    public static <T extends Comparable>T clamp(T value, T min, T max) {
        if (value.compareTo(min) < 0) { return min; }
        if (value.compareTo(max) > 0) { return max; }
        return value;
    }

    public static double lerp(double minValue, double maxValue, double fraction) {
        return minValue * (1d - fraction) + maxValue * fraction;
    }

    /**
     * Result always lies in [0, modulus) for a positive modulus; mod(-1, 5) is 4.
     */
    public static int mod(int value, int modulus) {
        int mod = value % modulus;
        if (mod < 0) {
            return modulus + mod;
        }
        return mod;
    }

    /**
     * Requires minViewPos <= minPos <= maxPos <= maxViewPos. Values outside [minPos, maxPos] are
     * pulled toward the view edge but never reach it.
     */
    public static double rubberClamp(double x, double minViewPos, double minPos, double maxPos,
                                     double maxViewPos)
    {
        if (!((minViewPos <= minPos) && (minPos <= maxPos) && (maxPos <= maxViewPos))) {
            throw new IllegalArgumentException();
        }
        if (x < minPos) {
            return MathUtils.rubberLimit(x, minPos, minViewPos);
        } else if (x > maxPos) {
            return MathUtils.rubberLimit(x, maxPos, maxViewPos);
        } else {
            return x;
        }
    }

    /**
     * Limits an offset past boundary so that it approaches rubberBandBoundary asymptotically.
     * Offsets on the inner side of boundary are returned unchanged.
     *
     * @param offset Offset somewhere in the view, or the view itself - this is generic
     * @param boundary The edge of the canvas or the thing inside the view
     * @param rubberBandBoundary The edge of the space where we are free to drag things
     *
     * @return The limited offset.
     */
    public static double rubberLimit(double offset, double boundary, double rubberBandBoundary)
    {
        if ((rubberBandBoundary > boundary) && (offset <= boundary)) {
            return offset;
        }
        if ((rubberBandBoundary < boundary) && (offset >= boundary)) {
            return offset;
        }

        double distanceSize = rubberBandBoundary - boundary;
        // Offset 0 past the boundary gives 0; offset d gives 1/2. Example: boundary 0, band 10,
        // offset 10 maps to 5.
        double factor = 1 - 1 / ((offset - boundary) / distanceSize + 1);
        return boundary + factor * distanceSize;
    }

    /**
     * Scales the part of x that lies outside [minX, maxX] by
     * |springForceConstant| / |mass|.
     *
     * @param x          The requested location
     * @param minX       Lower bound
     * @param maxX       Upper bound
     * @param springForceConstant       Force to apply if we go outside the bounds
     * @param mass       Apply an acceleration of springForceConstant/mass instead of
     *                   springForceConstant for better control
     *
     * @return Constrained X
     */
    public static double springLimit(double x, double minX, double maxX, double springForceConstant,
                                     double mass)
    {
        springForceConstant = Math.abs(springForceConstant);
        mass = Math.abs(mass);

        if (minX > maxX) {
            throw new IllegalArgumentException();
        }

        if ((x >= minX) && (x <= maxX)) {
            // Inside of the bounds
            return x;
        } else if (x < minX) {
            // Below the bounds
            return minX + (x - minX) * springForceConstant / mass;
        } else {
            // Above the bounds
            return maxX + (x - maxX) * springForceConstant / mass;
        }
    }
}
