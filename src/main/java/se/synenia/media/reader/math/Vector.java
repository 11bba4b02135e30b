/*
 * Mutable pair of double coordinates. The no-argument constructor starts at the origin, and set
 * overwrites both fields in place.
 */
package se.synenia.media.reader.math;

/**
 * Mutable two-dimensional point or direction.
 */
public class Vector {
    public double x;
    public double y;

    public Vector() {
        this(0.0, 0.0);
    }

    public Vector(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void set(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
