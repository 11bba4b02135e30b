package se.synenia.media.reader.utils;

import se.synenia.media.reader.math.Vector;

/**
 * Where one pointer started and where it is now.
 */
public class MotionTrackingVector {
    private final Vector startPos = new Vector();
    private final Vector endPos = new Vector();

    /**
     * Starts a new motion at the point; start and end are the same until the next update.
     */
    public void start(float x, float y) {
        startPos.set(x, y);
        endPos.set(x, y);
    }

    public void update(float x, float y) {
        endPos.set(x, y);
    }

    public double getDx() {
        // Positive when the pointer has moved right, negative when it has moved left.
        return endPos.x - startPos.x;
    }

    public double getDy() {
        return endPos.y - startPos.y;
    }

    /**
     * Returns the live vector, so later updates show through it, and changes made through it move
     * the end point.
     */
    public Vector getEndPos() {
        return endPos;
    }

    /**
     * Distance between the start points of this and the other motion.
     */
    public double getStartDistance(MotionTrackingVector other) {
        // With getEndDistance this gives a pinch scale, for example a start distance of 100 and an
        // end distance of 150 is 1.5.
        return Math.hypot(startPos.x - other.startPos.x, startPos.y - other.startPos.y);
    }

    /**
     * Distance between the current points of this and the other motion.
     */
    public double getEndDistance(MotionTrackingVector other) {
        return Math.hypot(endPos.x - other.endPos.x, endPos.y - other.endPos.y);
    }

    @Override
    public String toString() {
        return "(" + startPos.x + ", " + startPos.y + ") -> (" + endPos.x + ", " + endPos.y + ")";
    }
}
