/*
 * Nine anchor positions on a rectangle, each giving an offset inside a box of a given size and an
 * absolute position on a View. The relative methods return 0, half or all of the width or height,
 * with left and top at 0. The View methods add the same share of the view's size to
 * view.getX()/getY(), the view's position in its parent including any translation. Each constant
 * overrides all four abstract methods, so a new constant must supply all four.
 */
package se.synenia.media.reader.widget;

import android.view.View;

public enum AnchorPoint
{
    /**
     * Half of each dimension; for a 200×100 box getRelativeX and getRelativeY give 100 and 50.
     */
    CENTER
    {
        @Override public float getRelativeX(final float width)
        {
            return width * 0.5f;
        }

        @Override public float getRelativeY(final float height)
        {
            return height * 0.5f;
        }

        @Override public float getX(final View view)
        {
            return view.getX() + view.getWidth() * 0.5f;
        }

        @Override public float getY(final View view)
        {
            return view.getY() + view.getHeight() * 0.5f;
        }
    },
    /**
     * Horizontally centered on the top edge, so the relative Y is 0 for any height.
     */
    TOP_CENTER
    {
        @Override public float getRelativeX(final float width)
        {
            return width * 0.5f;
        }

        @Override public float getRelativeY(final float height)
        {
            return 0;
        }

        @Override public float getX(final View view)
        {
            return view.getX() + view.getWidth() * 0.5f;
        }

        @Override public float getY(final View view)
        {
            return view.getY();
        }
    },
    /**
     * The relative Y is the full height, which puts it on the bottom edge.
     */
    BOTTOM_CENTER
    {
        @Override public float getRelativeX(final float width)
        {
            return width * 0.5f;
        }

        @Override public float getRelativeY(final float height)
        {
            return height;
        }

        @Override public float getX(final View view)
        {
            return view.getX() + view.getWidth() * 0.5f;
        }

        @Override public float getY(final View view)
        {
            return view.getY() + view.getHeight();
        }
    },
    /**
     * On the left edge at half height; getX returns view.getX() unchanged.
     */
    MIDDLE_LEFT
    {
        @Override public float getRelativeX(final float width)
        {
            return 0;
        }

        @Override public float getRelativeY(final float height)
        {
            return height * 0.5f;
        }

        @Override public float getX(final View view)
        {
            return view.getX();
        }

        @Override public float getY(final View view)
        {
            return view.getY() + view.getHeight() * 0.5f;
        }
    },
    /**
     * On the right edge: for a view at x 40 with width 120, getX gives 160.
     */
    MIDDLE_RIGHT
    {
        @Override public float getRelativeX(final float width)
        {
            return width;
        }

        @Override public float getRelativeY(final float height)
        {
            return height * 0.5f;
        }

        @Override public float getX(final View view)
        {
            return view.getX() + view.getWidth();
        }

        @Override public float getY(final View view)
        {
            return view.getY() + view.getHeight() * 0.5f;
        }
    },
    /**
     * The origin corner: both relative values are 0, and getX/getY return the view's own position.
     */
    TOP_LEFT
    {
        @Override public float getRelativeX(final float width)
        {
            return 0;
        }

        @Override public float getRelativeY(final float height)
        {
            return 0;
        }

        @Override public float getX(final View view)
        {
            return view.getX();
        }

        @Override public float getY(final View view)
        {
            return view.getY();
        }
    },
    /**
     * Relative X is the full width and relative Y is 0.
     */
    TOP_RIGHT
    {
        @Override public float getRelativeX(final float width)
        {
            return width;
        }

        @Override public float getRelativeY(final float height)
        {
            return 0;
        }

        @Override public float getX(final View view)
        {
            return view.getX() + view.getWidth();
        }

        @Override public float getY(final View view)
        {
            return view.getY();
        }
    },
    /**
     * Relative X is 0 and relative Y is the full height.
     */
    BOTTOM_LEFT
    {
        @Override public float getRelativeX(final float width)
        {
            return 0;
        }

        @Override public float getRelativeY(final float height)
        {
            return height;
        }

        @Override public float getX(final View view)
        {
            return view.getX();
        }

        @Override public float getY(final View view)
        {
            return view.getY() + view.getHeight();
        }
    },
    /**
     * Both relative values are the full size; getX/getY give the view's far corner.
     */
    BOTTOM_RIGHT
    {
        @Override public float getRelativeX(final float width)
        {
            return width;
        }

        @Override public float getRelativeY(final float height)
        {
            return height;
        }

        @Override public float getX(final View view)
        {
            return view.getX() + view.getWidth();
        }

        @Override public float getY(final View view)
        {
            return view.getY() + view.getHeight();
        }
    };

    /**
     * Offset from the box's left edge for the given width, in the same units as the width.
     */
    public abstract float getRelativeX(final float width);

    /**
     * Offset from the box's top edge for the given height.
     */
    public abstract float getRelativeY(final float height);

    /**
     * Absolute X in the parent's coordinates: view.getX() plus this anchor's share of
     * view.getWidth().
     */
    public abstract float getX(final View view);

    public abstract float getY(final View view);
}
