/*
 * Nine alignment points, each stored as 0..1 fractions of width and height and mapped onto a Rect
 * or a Size.
 */
package se.synenia.media.reader.widget;

import android.graphics.Rect;

import se.synenia.media.reader.utils.ViewUtils;

public enum Gravity
{
    TOP_LEFT(0, 0),
    TOP_CENTER(0.5, 0),
    TOP_RIGHT(1, 0),
    CENTER_LEFT(0, 0.5),
    CENTER(0.5, 0.5),
    CENTER_RIGHT(1, 0.5),
    BOTTOM_LEFT(0, 1),
    BOTTOM_CENTER(0.5, 1),
    BOTTOM_RIGHT(1, 1),;

    // encapsulate 0..1 double gravity factor
    private final ViewUtils.Point anchor;

    Gravity(final double x, final double y)
    {
        this.anchor = new ViewUtils.Point(x, y);
    }

    public ViewUtils.Point getAnchor()
    {
        // Returns the constant's own shared point, so changing it would change this gravity for
        // every caller.
        return this.anchor;
    }

    // calculate absolute anchor for given rectangle and current anchor value
    public ViewUtils.Point getAnchor(final Rect r)
    {
        // Example: CENTER_RIGHT on a Rect from (10, 20) to (110, 60) gives (110, 40).
        final ViewUtils.Point a = new ViewUtils.Point();
        a.x = r.left + this.anchor.x * r.width();
        a.y = r.top + this.anchor.y * r.height();
        return a;
    }

    public ViewUtils.Point getAnchor(final ViewUtils.Size size)
    {
        // Scales the fractions by the size alone, with no origin offset.
        final ViewUtils.Point a = new ViewUtils.Point(this.anchor);
        a.x *= size.width;
        a.y *= size.height;
        return a;
    }
}
