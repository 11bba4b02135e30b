/*
 * Evaluates a cubic Bézier curve's position, first derivative and second derivative, either into a
 * caller-supplied PointF or one coordinate at a time as a double. Every evaluator branches on t:
 * below 0 and above 1 it follows straight lines along the end tangents, and within [0, 1] it uses
 * the Bernstein form. The control points are final fields, so an instance cannot change after
 * construction.
 */
package se.synenia.media.reader.math;

import android.graphics.PointF;

/**
 * Cubic Bézier curve through the control points (x0, y0) .. (x3, y3), linearly extrapolated
 * along the end tangents for parameters outside [0, 1].
 */
public class CubicBezier {
    public final double x0, y0;
    public final double x1, y1;
    public final double x2, y2;
    public final double x3, y3;

    public CubicBezier(double x0, double y0, double x1, double y1, double x2, double y2, double x3,
            double y3) {
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.x3 = x3;
        this.y3 = y3;
    }

    /**
     * Outside [0, 1] the result is the difference of the end control points (P1 - P0 or P3 - P2),
     * which is the same slope per unit t that getPointAt uses for its linear extensions.
     */
    public void getDerivativeAt(double t, PointF answer) {
        if (t < 0) {
            answer.x = (float)(x1 - x0);
            answer.y = (float)(y1 - y0);
        } else if (t > 1.0) {
            answer.x = (float)(x3 - x2);
            answer.y = (float)(y3 - y2);
        } else {
            // These weights are the Bernstein basis derivatives grouped by control-point
            // differences; at t = 0 they are 3, 0 and 0, which gives 3(P1 - P0).
            double q = 1.0 - t;
            double b0 = 3.0 * q * q;
            double b1 = 6.0 * q * t;
            double b2 = 3.0 * t * t;
            answer.x = (float)(b0 * (x1 - x0) + b1 * (x2 - x1) + b2 * (x3 - x2));
            answer.y = (float)(b0 * (y1 - y0) + b1 * (y2 - y1) + b2 * (y3 - y2));
        }
    }

    /**
     * The result is written into answer, so nothing is allocated. For t < 0 the line from P0
     * towards P1 runs backwards: with x0 = 0, x1 = 2 and t = -0.5, x is -1.
     */
    public void getPointAt(double t, PointF answer) {
        if (t < 0) {
            answer.x = (float)(x0 + (x1 - x0) * t);
            answer.y = (float)(y0 + (y1 - y0) * t);
        } else if (t > 1.0) {
            answer.x = (float)(x3 + (x3 - x2) * (t - 1.0));
            answer.y = (float)(y3 + (y3 - y2) * (t - 1.0));
        } else {
            // The weights (1-t)^3, 3(1-t)^2 t, 3(1-t) t^2 and t^3 sum to 1; at t = 0.5 they are
            // 1/8, 3/8, 3/8 and 1/8.
            double p = 1.0 - t;
            double p2 = p * p;
            double t2 = t * t;
            double b0 = p2 * p;
            double b1 = 3.0 * p2 * t;
            double b2 = 3.0 * p * t2;
            double b3 = t2 * t;
            answer.x = (float)(x0 * b0 + x1 * b1 + x2 * b2 + x3 * b3);
            answer.y = (float)(y0 * b0 + y1 * b1 + y2 * b2 + y3 * b3);
        }
    }

    public void getSecondDerivativeAt(double t, PointF answer) {
        // The second derivative is zero here because both extensions are straight lines.
        if (t < 0 || t > 1) {
            answer.x = 0.0f;
            answer.y = 0.0f;
        } else {
            double q = 1.0 - t;
            double b0 = 6.0 * q;
            double b1 = 6.0 * t;
            answer.x = (float)(b0 * (x2 - 2.0 * x1 + x0) + b1 * (x3 - 2.0 * x2 + x1));
            answer.y = (float)(b0 * (y2 - 2.0 * y1 + y0) + b1 * (y3 - 2.0 * y2 + y1));
        }
    }

    /**
     * Matches the x that getPointAt computes, without the float narrowing or a PointF; getY below
     * does the same for y.
     */
    public double getX(double t) {
        if (t < 0) {
            return x0 + (x1 - x0) * t;
        } else if (t > 1.0) {
            return x3 + (x3 - x2) * (t - 1.0);
        } else {
            double p = 1.0 - t;
            double p2 = p * p;
            double t2 = t * t;
            double b0 = p2 * p;
            double b1 = 3.0 * p2 * t;
            double b2 = 3.0 * p * t2;
            double b3 = t2 * t;
            return x0 * b0 + x1 * b1 + x2 * b2 + x3 * b3;
        }
    }

    public double getY(double t) {
        if (t < 0) {
            return y0 + (y1 - y0) * t;
        } else if (t > 1.0) {
            return y3 + (y3 - y2) * (t - 1.0);
        } else {
            double p = 1.0 - t;
            double p2 = p * p;
            double t2 = t * t;
            double b0 = p2 * p;
            double b1 = 3.0 * p2 * t;
            double b2 = 3.0 * p * t2;
            double b3 = t2 * t;
            return y0 * b0 + y1 * b1 + y2 * b2 + y3 * b3;
        }
    }
}
