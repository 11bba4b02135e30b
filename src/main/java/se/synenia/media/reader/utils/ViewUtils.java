/*
 * Static helpers for Android view code. They cover small geometry value types (Size, SizeF, Point,
 * Margins), aspect-ratio fit and fill arithmetic, and placing rectangles inside a box. They also
 * convert between px, dp, sp and mm using the application's display metrics, do measure-spec
 * arithmetic, look up views, capture a view into a bitmap, and map coordinates between a view and
 * its ancestors. Unit conversions read metrics through getDisplayMetrics and fall back to fixed
 * values when no application context is available. The coordinate helpers walk getParent links and
 * apply each level's position, scroll, translation and scale around its pivot. Mutable state is
 * limited to the views passed in, caller-supplied output objects (Margins, RectF, float arrays),
 * the shared Point returned by nullPoint() and the atomic id counter.
 */
package se.synenia.media.reader.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import se.synenia.media.reader.activity.SyneniaReaderApplication;

public class ViewUtils
{
    /**
     * Log tag used by the error messages in drawViewToBitmap.
     */
    private static final String TAG = ViewUtils.class.getSimpleName();

    /**
     * Two named choices, MAX_VALUE and SUM_VALUE, which are returned by maxFunc and sumFunc below.
     */
    public enum MeasureFunction
    {
        MAX_VALUE, SUM_VALUE
    }

    /**
     * Callback that reads one int property from a view, so a caller can pass in which property to
     * use.
     */
    public interface ViewPropertyReader
    {
        int get(View view);
    }

    /**
     * Double-precision size used by the double overloads of fit, fill, boundFit and boundFill, so
     * fractional results survive until the caller rounds or truncates them.
     */
    public static class SizeF
    {
        public double width  = 0;
        public double height = 0;

        public SizeF(final Size size)
        {
            this.width = size.width;
            this.height = size.height;
        }

        public SizeF(final double width, final double height)
        {
            this.width = width;
            this.height = height;
        }

        /**
         * Scales both sides by the same factor, so the aspect ratio is kept; for example, 300x200
         * with factor 0.5 gives 150.0x100.0.
         */
        public SizeF(final Size size, final double factor)
        {
            this.width = size.width * factor;
            this.height = size.height * factor;
        }

        public static String toString(double width, double height)
        {
            // Locale.ENGLISH keeps '.' as the decimal separator whatever the device locale, with
            // two decimals; for example, (1.5, 2) gives "1.50x2.00".
            return String.format(Locale.ENGLISH, "%.2fx%.2f", width, height);
        }

        public double getAspectRatio()
        {
            // Floating-point division, so a zero height yields Infinity (or NaN for 0x0) instead
            // of throwing.
            return width / height;
        }

        public void set(final double width, final double height)
        {
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString()
        {
            return String.format(Locale.ENGLISH, "%.2fx%.2f", this.width, this.height);
        }
    }

    /**
     * Integer pixel size with public mutable fields; the int-based fit, fill and measure helpers
     * return new instances of it.
     */
    public static class Size
    {
        public int width  = 0;
        public int height = 0;

        public Size()
        {
        }

        public Size(final int width, final int height)
        {
            this.width = width;
            this.height = height;
        }

        public static String toString(int width, int height)
        {
            return width + "x" + height;
        }

        public double getAspectRatio()
        {
            // The cast happens before the division, so 3x2 gives 1.5 and not the integer quotient
            // 1; a zero height gives Infinity or NaN.
            return (double) width / height;
        }

        public int getHeightInside(final double outerWidth, final double outerHeight)
        {
            // Returns the height this shape gets when scaled to fit inside the outer box. If this
            // shape is relatively wider than the box, width is the binding side and the height is
            // outerWidth / r. For example, 400x200 (r = 2) inside 100x100 gives 50; otherwise the
            // full outerHeight is used.
            final double r = (double) width / height;
            if (r > outerWidth / outerHeight)
            {
                return (int) (outerWidth / r);
            }
            else
            {
                return (int) outerHeight;
            }
        }

        public int getWidthInside(final double outerWidth, final double outerHeight)
        {
            // Companion to getHeightInside with the same branch test. For example, 400x200 inside
            // 100x100 binds on width and returns 100, while 100x200 (r = 0.5) inside 100x100
            // returns 100 * 0.5 = 50.
            final double r = (double) width / height;
            if (r > outerWidth / outerHeight)
            {
                return (int) outerWidth;
            }
            else
            {
                return (int) (outerHeight * r);
            }
        }

        public void set(final int width, final int height)
        {
            this.width = width;
            this.height = height;
        }

        public void set(final Size src)
        {
            this.width = src.width;
            this.height = src.height;
        }

        public void set(final SizeF src)
        {
            // Casting truncates toward zero, so 10.9x4.2 becomes 10x4.
            this.width = (int) src.width;
            this.height = (int) src.height;
        }

        @Override
        public String toString()
        {
            return this.width + "x" + this.height;
        }
    }

    /**
     * Mutable double-precision point; set(Point) and the copy constructor copy the fields, so the
     * two instances stay independent.
     */
    public static class Point
    {
        public double x = 0;
        public double y = 0;

        public Point()
        {
        }

        public Point(final double x, final double y)
        {
            this.x = x;
            this.y = y;
        }

        public Point(final Point point)
        {
            this.x = point.x;
            this.y = point.y;
        }

        public static String toString(final double x, final double y)
        {
            return String.format(Locale.ENGLISH, "(%.2f, %.2f)", x, y);
        }

        public void set(final double x, final double y)
        {
            this.x = x;
            this.y = y;
        }

        public void set(final Point point)
        {
            this.x = point.x;
            this.y = point.y;
        }

        @Override
        public String toString()
        {
            return String.format(Locale.ENGLISH, "(%.2f, %.2f)", this.x, this.y);
        }
    }

    /**
     * Four pixel margins filled by getMargins; getX and getY give the horizontal and vertical
     * totals.
     */
    public static class Margins
    {
        public int left   = 0;
        public int top    = 0;
        public int right  = 0;
        public int bottom = 0;

        /**
         * Total horizontal margin; for example, left 8 and right 12 give 20.
         */
        public int getX()
        {
            return this.left + this.right;
        }

        public int getY()
        {
            return this.top + this.bottom;
        }

        public void set(final int left, final int top, final int right, final int bottom)
        {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    /**
     * Reads or writes one dimension of a Size, so a single routine can work on width or height by
     * taking a modifier; sizeWidthModifier and sizeHeightModifier below are the two instances.
     */
    public static interface SizePropertyModifier
    {
        int get(Size size);

        void set(Size size, int value);
    }

    public static interface PointPropertyModifier
    {
        double get(Point point);

        void set(Point point, double value);
    }

    /**
     * Shared, stateless accessors that bind a PointPropertyModifier to the x or y field, so
     * axis-independent code can be written once.
     */
    public static final PointPropertyModifier  pointXModifier    = new PointPropertyModifier() {

                                                                     @Override
                                                                     public double get(Point obj)
                                                                     {
                                                                         return obj.x;
                                                                     }

                                                                     @Override
                                                                     public void set(Point obj, double value)
                                                                     {
                                                                         obj.x = value;
                                                                     }
                                                                 };

    public static final PointPropertyModifier  pointYModifier    = new PointPropertyModifier() {

                                                                     @Override
                                                                     public double get(Point obj)
                                                                     {
                                                                         return obj.y;
                                                                     }

                                                                     @Override
                                                                     public void set(Point obj, double value)
                                                                     {
                                                                         obj.y = value;
                                                                     }
                                                                 };

    public static final SizePropertyModifier   sizeWidthModifier = new SizePropertyModifier() {

                                                                     @Override
                                                                     public int get(Size size)
                                                                     {
                                                                         return size.width;
                                                                     }

                                                                     @Override
                                                                     public void set(Size size, int value)
                                                                     {
                                                                         size.width = value;
                                                                     }
                                                                 };

    public static final SizePropertyModifier   sizeHeightModifier = new SizePropertyModifier() {

                                                                     @Override
                                                                     public int get(Size size)
                                                                     {
                                                                         return size.height;
                                                                     }

                                                                     @Override
                                                                     public void set(Size size, int value)
                                                                     {
                                                                         size.height = value;
                                                                     }
                                                                 };
                                                                 
    /**
     * Single shared instance returned by nullPoint(); it is reset on every call to that method.
     */
    private static final Point nullPoint                           = new Point();

    /**
     * Sets the starting alpha at once, so the fade starts from 'from' even if the view currently
     * shows another alpha, then animates to 'to' over 'duration' milliseconds.
     */
    public static void animateAlpha(
            final View view,
            final float from,
            final float to,
            final int duration,
            final Runnable onEnd)
    {
        // The animation starts from the given from value.
        view.setAlpha(from);
        // view.animate() hands back the view's own animator, so calling this again on the same
        // view retargets it instead of creating a second animation.
        final ViewPropertyAnimator animator = view.animate().alpha(to).setDuration(duration);
        if (null != onEnd)
        {
            // A listener is only set when onEnd is given. Otherwise any listener already on the
            // view's shared animator is cleared.
            animator.setListener(
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            onEnd.run();
                        }
                    });
        }
        else
        {
            animator.setListener(null);
        }
    }

    /**
     * (left + right - width) / 2      position left
     * bottom - height                 position top
     */
    public static Rect bottomCenter(
            final int left,
            final int top,
            final int right,
            final int bottom,
            final int width,
            final int height)
    {
        // Centres horizontally and aligns to the bottom edge; top takes no part. For example, left
        // 0, right 100, bottom 80 and size 30x20 give left (100 - 30) / 2 = 35 and top 60, which
        // is Rect(35, 60, 65, 80). Integer division drops the half pixel when the leftover is odd.
        return makeRect(
                (right + left - width) / 2,
                bottom - height,
                width,
                height);
    }

    /**
     * (left + right - width) / 2      position left
     * bottom - height                 position top
     */
    public static Rect bottomCenter(
            final int left,
            final int top,
            final int right,
            final int bottom,
            final Size size)
    {
        return makeRect(
                (right + left - size.width) / 2,
                bottom - size.height,
                size);
    }

    /**
     * Integer version. The branch compares the wanted ratio with the box ratio, and each result is
     * clamped with Math.min, so neither side ever exceeds the given width or height.
     */
    public static Size boundFill(final int width, final int height, final double aspectRatio)
    {
        if (aspectRatio > (double) width / height)
        {
            // floor(x + 0.5) rounds halves up; for example, 99.5 becomes 100 before the Math.min
            // clamp.
            return new Size(Math.min(width, (int) Math.floor(height * aspectRatio + 0.5)), height);
        }
        else
        {
            return new Size(width, Math.min(height, (int) Math.floor(width / aspectRatio + 0.5)));
        }
    }

    public static Size boundFill(final Size size, final double aspectRatio)
    {
        return boundFill(size.width, size.height, aspectRatio);
    }

    /**
     * Same as the int boundFill but without rounding, so the result keeps fractional pixels.
     */
    public static SizeF boundFill(final double width, final double height, final double aspectRatio)
    {
        if (aspectRatio > width / height)
        {
            return new SizeF(Math.min(width, height * aspectRatio), height);
        }
        else
        {
            return new SizeF(width, Math.min(height, width / aspectRatio));
        }
    }

    public static SizeF boundFill(final SizeF size, final double aspectRatio)
    {
        return boundFill(size.width, size.height, aspectRatio);
    }

    /**
     * Largest size with the given aspect ratio that fits in the box, rounded and then clamped to
     * it. For example, a 200x100 box with ratio 1.5 (narrower than 2.0) keeps height 100 and gets
     * width round(150) = 150; with ratio 4 it keeps width 200 and gets height round(50) = 50.
     */
    public static Size boundFit(final int width, final int height, final double aspectRatio)
    {
        if (aspectRatio < (double) width / height)
        {
            return new Size(Math.min(width, (int) Math.floor(height * aspectRatio + 0.5)), height);
        }
        else
        {
            return new Size(width, Math.min(height, (int) Math.floor(width / aspectRatio + 0.5)));
        }
    }

    public static Size boundFit(final Size size, final double aspectRatio)
    {
        return boundFit(size.width, size.height, aspectRatio);
    }

    /**
     * Unrounded version of boundFit; a 200x100 box with ratio 1.5 gives 150.0x100.0.
     */
    public static SizeF boundFit(final double width, final double height, final double aspectRatio)
    {
        if (aspectRatio < width / height)
        {
            return new SizeF(Math.min(width, height * aspectRatio), height);
        }
        else
        {
            return new SizeF(width, Math.min(height, width / aspectRatio));
        }
    }

    public static SizeF boundFit(final SizeF size, final double aspectRatio)
    {
        return boundFit(size.width, size.height, aspectRatio);
    }

    /**
     * (left + right - width) / 2      position left
     * (top + bottom - height) / 2     position top
     */
    public static Rect center(
            final int left,
            final int top,
            final int right,
            final int bottom,
            final Size size)
    {
        // Centres 'size' in the box on both axes; for example, box (0, 0, 100, 60) and size 30x20
        // give Rect(35, 20, 65, 40).
        return makeRect(
                (right + left - size.width) / 2,
                (bottom + top - size.height) / 2,
                size);
    }

    public static Rect center(final Rect containerRect, final Size outerSize)
    {
        return center(
                containerRect.left,
                containerRect.top,
                containerRect.right,
                containerRect.bottom,
                outerSize);
    }

    /**
     * Centres the size of 'container' inside 'outerRect'; the result uses the same coordinates as
     * outerRect.
     */
    public static Rect center(final View container, final Rect outerRect)
    {
        return center(outerRect, getSize(container));
    }

    public static Rect center(final View container, final View outer)
    {
        // getSizeRect gives outer's bounds starting at (0, 0), so the returned rect is in outer's
        // local coordinates and not its parent's.
        return center(getSizeRect(outer), getSize(container));
    }

    /**
     * Returns the scale from dp to px, derived from the horizontal physical dpi over the 160 dpi
     * baseline; for example, xdpi 320 gives 2.0. Without display metrics it falls back to 1.0, so
     * conversions become the identity.
     */
    public static double displayDensity()
    {
        final DisplayMetrics metrics = getDisplayMetrics();
        if (null == metrics)
        {
            return 1.0d;
        }
        else
        {
            return metrics.xdpi / 160.0f;
        }
    }

    public static double dpToPx(final double dp)
    {
        return dp * displayDensity();
    }

    /**
     * Rounds to the nearest pixel instead of truncating; for example, 3 dp at density 1.5 gives
     * 4.5 + 0.5 = 5.0, so 5 px.
     */
    public static int dpToPx(final int dp)
    {
        return (int) (dp * displayDensity() + 0.5);
    }

    public static Bitmap drawViewToBitmap(
            final View view,
            final int width,
            final int height,
            final float offsetX,
            final float offsetY,
            final int sampleSize)
    {
        // The bitmap covers the view area right and below the offset, reduced by sampleSize. For
        // example, 1000x800 with offset (200, 0) and sampleSize 2 gives 500 - 100 = 400 by 400.
        final int bmpWidth  = (int) (width * (1.0f / sampleSize) - offsetX / sampleSize);
        final int bmpHeight = (int) (height * (1.0f / sampleSize) - offsetY / sampleSize);
        // Bitmap.createBitmap throws on a zero or negative dimension, so after logging, a 1-pixel
        // side is used instead.
        if (bmpWidth <= 0)
        {
            Log.e(TAG, "drawViewToBitmap(): bmpWidth = " + bmpWidth + ", settings to 1.");
        }
        if (bmpHeight <= 0)
        {
            Log.e(TAG, "drawViewToBitmap(): bmpHeight = " + bmpHeight + ", settings to 1.");
        }
        final Bitmap bmp = Bitmap.createBitmap(
                bmpWidth > 0 ? bmpWidth : 1,
                bmpHeight > 0 ? bmpHeight : 1,
                Bitmap.Config.ARGB_8888);
        final android.graphics.Canvas canvas = new android.graphics.Canvas(bmp);
        // Translating before scaling maps a view point p to (p - offset) / sampleSize, so the
        // offset is given in unscaled view pixels; a sampleSize of 1 needs no scale.
        canvas.translate(-offsetX / sampleSize, -offsetY / sampleSize);
        if (sampleSize > 1)
        {
            canvas.scale((float) 1 / sampleSize, (float) 1 / sampleSize);
        }
        // Draws the view using its current layout size into the bitmap; the caller owns the
        // returned bitmap.
        view.draw(canvas);
        return bmp;
    }

    /**
     * Draws the view without offset.
     */
    public static Bitmap drawViewToBitmap(
            final View view,
            final int width,
            final int height,
            final int sampleSize)
    {
        return drawViewToBitmap(view, width, height, 0, 0, sampleSize);
    }

    /**
     * Changing the text size makes the TextView drop its text layout and request a new layout.
     * Setting it back in px restores the original size, so the only visible effect is the
     * re-layout.
     */
    public static void enforeReLayout(final TextView textView)
    {
        final float textSize = textView.getTextSize();
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1.0f);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * Null when the image view has no drawable; otherwise the size of the drawable's shape scaled
     * to cover outerSize, computed by boundFill.
     */
    public static Size fill(final ImageView imageView, final Size outerSize)
    {
        final Drawable drawable = imageView.getDrawable();
        if (drawable == null)
        {
            return null;
        }
        final double width  = drawable.getIntrinsicWidth();
        final double height = drawable.getIntrinsicHeight();
        // Drawables without an intrinsic size report -1 (for example a plain colour), so the
        // result is an empty 0x0 Size instead of a division by a negative or zero ratio.
        if ((width < 1) || (height < 1))
        {
            return new Size();
        }
        else
        {
            return boundFill(outerSize.width, outerSize.height, width / height);
        }
    }

    /**
     * Smallest size with the given ratio that covers the box, so one side may exceed it. For
     * example, a 200x100 box with ratio 4 gives 400x100, and with ratio 1 gives 200x200.
     */
    public static SizeF fill(final double width, final double height, final double aspectRatio)
    {
        if (aspectRatio > width / height)
        {
            return new SizeF(aspectRatio * height, height);
        }
        else
        {
            return new SizeF(width, width / aspectRatio);
        }
    }

    public static SizeF fill(final SizeF size, final double aspectRatio)
    {
        return fill(size.width, size.height, aspectRatio);
    }

    /**
     * Finds a view by id near startView. It searches startView's own subtree first and then each
     * ancestor's other children, so the match closest in the tree is preferred over one elsewhere.
     * It returns null when no view in the window hierarchy has the id.
     */
    public static View findViewById(final int id, final View startView)
    {
        {
            // findViewById on a view also matches the view itself, so startView is covered here.
            final View result = startView.findViewById(id);
            if (null != result)
            {
                return result;
            }
        }
        // walk up the hierarchy, searching the siblings of each already checked level
        Object     lastCheckedView = startView;
        ViewParent parent          = startView.getParent();
        while (null != parent)
        {
            // Parents that are not ViewGroups, such as the object above the root view, have no
            // children to scan, but the walk still continues through getParent until it returns
            // null.
            if (parent instanceof ViewGroup)
            {
                final ViewGroup parentGroup = (ViewGroup) parent;
                final int       n           = parentGroup.getChildCount();
                for (int i = 0; i < n; i++)
                {
                    final View candidate = parentGroup.getChildAt(i);
                    // This child's subtree was searched at the previous level, so only its own id
                    // needs checking. That matters from the second level up, where the previous
                    // parent's own id has not been compared yet.
                    if (candidate == lastCheckedView)
                    {
                        if (candidate.getId() == id)
                        {
                            return candidate;
                        }
                    }
                    else
                    {
                        final View result = candidate.findViewById(id);
                        if (null != result)
                        {
                            return result;
                        }
                    }
                }
            }
            lastCheckedView = parent;
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * Ids that are not found are left out, so the list can be shorter than ids and positions need
     * not match. Order follows ids, and an id passed twice adds the same view twice.
     */
    public static List<View> findViews(final View container, final int... ids)
    {
        final List<View> views = new ArrayList<View>();
        for (final int id : ids)
        {
            final View view = container.findViewById(id);
            if (null != view)
            {
                views.add(view);
            }
        }
        return views;
    }

    /**
     * Null without a drawable and 0x0 without an intrinsic size, as in fill; otherwise boundFit
     * places the drawable's ratio inside outerSize.
     */
    public static Size fit(final ImageView imageView, final Size outerSize)
    {
        final Drawable drawable = imageView.getDrawable();
        if (drawable == null)
        {
            return null;
        }
        final double width  = drawable.getIntrinsicWidth();
        final double height = drawable.getIntrinsicHeight();
        if ((width < 1) || (height < 1))
        {
            return new Size();
        }
        else
        {
            return boundFit(outerSize.width, outerSize.height, width / height);
        }
    }

    /**
     * Largest size with the given ratio inside the box. For example, a 200x100 box with ratio 4
     * gives 200x50, and with ratio 1 gives 100x100.
     */
    public static SizeF fit(final double width, final double height, final double aspectRatio)
    {
        if (aspectRatio > width / height)
        {
            return new SizeF(width, width / aspectRatio);
        }
        else
        {
            return new SizeF(aspectRatio * height, height);
        }
    }

    public static SizeF fit(final SizeF size, final double aspectRatio)
    {
        return fit(size.width, size.height, aspectRatio);
    }

    /**
     * Picks the sizing that matches how the ImageView scales its image. CENTER_CROP covers the
     * box, so it uses fill; the centring and FIT_* types keep the image inside, so they use fit.
     */
    public static Size fitOrFill(final ImageView imageView, final Size outerSize)
    {
        final ScaleType scaleType = imageView.getScaleType();
        switch (scaleType)
        {
        case CENTER_CROP:
            return fill(imageView, outerSize);
        case CENTER_INSIDE:
        case FIT_CENTER:
        case FIT_END:
        case FIT_START:
            return fit(imageView, outerSize);
        // CENTER, FIT_XY, MATRIX and any other scale type give null, so callers must handle a
        // missing size.
        default:
            return null;
        }
    }

    /**
     * Next id to hand out, starting at 1; AtomicInteger lets several threads draw ids without
     * locking.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Generate a value suitable for use in
     * {@link View#setId(int)}.
     * This value will not collide with ID values generated at build time by aapt for R.id.
     *
     * @return a generated ID value
     */
    public static int generateViewId()
    {
        for (;;)
        {
            // The value is read and the next one is computed outside any lock. compareAndSet only
            // commits if no other thread changed the counter meanwhile; if one did, the loop
            // retries with the fresh value, so no id is handed out twice before wrap-around.
            final AtomicInteger sNextGeneratedId = ViewUtils.sNextGeneratedId;
            final int           result           = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF)
            {
                newValue = 1; // Roll over to 1, not 0.
            }
            // For example, when result is 0x00FFFFFF the next value would be 0x01000000, so it
            // becomes 1; this call still returns 0x00FFFFFF.
            if (sNextGeneratedId.compareAndSet(result, newValue))
            {
                return result;
            }
        }
    }

    /**
     * Reads the metrics from the application context; null when that context is not available,
     * which every conversion helper here checks for.
     */
    public static DisplayMetrics getDisplayMetrics()
    {
        final Context context = SyneniaReaderApplication.getContext();
        if (null == context)
        {
            return null;
        }
        else
        {
            return context.getResources().getDisplayMetrics();
        }
    }

    /**
     * Passes the view's full resource name to StringUtils.substrFromLast with '/'. A view without
     * an id has View.NO_ID, for which getResourceName throws Resources.NotFoundException.
     */
    public static String getIdName(final View view)
    {
        final Resources resources = view.getResources();
        final int       resId     = view.getId();
        return StringUtils.substrFromLast(resources.getResourceName(resId), '/');
    }

    /**
     * Null when there is no drawable; a negative intrinsic size (-1 for drawables without one) is
     * clamped to 0 on each side.
     */
    public static Size getImageSize(final ImageView imageView)
    {
        final Drawable drawable = imageView.getDrawable();
        if (drawable == null)
        {
            return null;
        }
        final double width  = drawable.getIntrinsicWidth();
        final double height = drawable.getIntrinsicHeight();
        return new Size(Math.max(0, (int) width), Math.max(0, (int) height));
    }

    public static void getMargins(final View view, final Margins dst)
    {
        // dst is cleared first, so a view whose layout params are null or lack margins yields all
        // zeros instead of stale values.
        dst.set(0, 0, 0, 0);
        final LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams instanceof MarginLayoutParams)
        {
            final MarginLayoutParams params = (MarginLayoutParams) layoutParams;
            dst.left = params.leftMargin;
            dst.top = params.topMargin;
            dst.right = params.rightMargin;
            dst.bottom = params.bottomMargin;
        }
    }

    /**
     * Resolves one measure spec against the content size. For example, with a spec size of 300,
     * AT_MOST gives min(500, 300) = 300 for content 500 and 200 for content 200, EXACTLY gives
     * 300, and UNSPECIFIED gives the content size.
     */
    public static int getMeasuredDimension(final int measureSpec, int contentSize)
    {
        final int mode = MeasureSpec.getMode(measureSpec);
        final int size = MeasureSpec.getSize(measureSpec);
        int       result;
        switch (mode)
        {
        case MeasureSpec.AT_MOST:
            result = Math.min(contentSize, size);
            break;
        case MeasureSpec.EXACTLY:
            result = size;
            break;
        case MeasureSpec.UNSPECIFIED:
        default:
            result = contentSize;
        }
        return result;
    }

    /**
     * Applies getMeasuredDimension to each axis independently.
     */
    public static Size getMeasuredSize(
            final int widthMeasureSpec,
            final int heightMeasureSpec,
            final int contentWidth,
            final int contentHeight)
    {
        return new Size(
                getMeasuredDimension(widthMeasureSpec, contentWidth),
                getMeasuredDimension(heightMeasureSpec, contentHeight));
    }

    /**
     * Sizes from the last measure pass, which can differ from getSize, which reads the laid-out
     * width and height.
     */
    public static Size getMeasuredSize(final View view)
    {
        return new Size(view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    public static Size getSize(final View view)
    {
        return new Size(view.getWidth(), view.getHeight());
    }

    public static Rect getSizeRect(final View view)
    {
        return new Rect(0, 0, view.getWidth(), view.getHeight());
    }

    /**
     * Maps the drawable's bounds through the image matrix to get where the image lies in the
     * ImageView; it requires a drawable to be set.
     */
    public static Rect imageRect(final ImageView imageView)
    {
        final Matrix matrix = imageView.getImageMatrix();
        final RectF  r      = new RectF(imageView.getDrawable().getBounds());
        matrix.mapRect(r);
        // Casting truncates each edge toward zero instead of rounding.
        return new Rect((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
    }

    /**
     * Hit test in screen coordinates, for example raw touch positions, using the view's top-left
     * on screen plus its layout width and height.
     */
    public static boolean isInsideView(final View view, final int x, final int y)
    {
        final int[] l = new int[2];
        view.getLocationOnScreen(l);
        final int left   = l[0];
        final int top    = l[1];
        final int right  = left + view.getWidth();
        final int bottom = top + view.getHeight();
        // The range is half-open: a point on the right or bottom edge counts as outside, so two
        // adjacent views never both claim it.
        return x >= left && x < right && y >= top && y < bottom;
    }

    public static void layout(final View view, final Rect rect)
    {
        view.layout(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * left                            position left
     * (top + bottom - height) / 2     position top
     */
    public static Rect leftCenter(
            final int left,
            final int top,
            final int right,
            final int bottom,
            final Size size)
    {
        return makeRect(left, (top + bottom - size.height) / 2, size);
    }

    /**
     * Builds a child's spec from a layout-params value. MATCH_PARENT takes exactly the available
     * contentSize, WRAP_CONTENT may use up to contentSize, and any other value is taken as an
     * exact pixel size.
     */
    public static int makeChildMeasureSpec(final int childSize, final int contentSize)
    {
        switch (childSize)
        {
        case ViewGroup.LayoutParams.MATCH_PARENT:
            return MeasureSpec.makeMeasureSpec(contentSize, MeasureSpec.EXACTLY);
        case ViewGroup.LayoutParams.WRAP_CONTENT:
            return MeasureSpec.makeMeasureSpec(contentSize, MeasureSpec.AT_MOST);
        default:
            return MeasureSpec.makeMeasureSpec(childSize, MeasureSpec.EXACTLY);
        }
    }

    public static int makeHeightSpec(final View view, final int heightMeasureSpec)
    {
        final ViewGroup.LayoutParams lp         = view.getLayoutParams();
        final int                    heightSpec = makeChildMeasureSpec(lp.height, heightMeasureSpec);
        return heightSpec;
    }

    /**
     * Converts position plus size into edges; for example, (10, 20) with 30x40 gives Rect(10, 20,
     * 40, 60).
     */
    public static Rect makeRect(final int left, final int top, final int width, final int height)
    {
        return new Rect(left, top, left + width, top + height);
    }

    public static Rect makeRect(final int left, final int top, final Size size)
    {
        return new Rect(left, top, left + size.width, top + size.height);
    }

    public static MeasureFunction maxFunc()
    {
        return MeasureFunction.MAX_VALUE;
    }

    public static MeasureFunction maxOrSumFunc(final boolean doSum)
    {
        return doSum ? MeasureFunction.MAX_VALUE : MeasureFunction.SUM_VALUE;
    }

    public static ShapeDrawable newOvalShape(final int color)
    {
        return newShape(new OvalShape(), color);
    }

    public static ShapeDrawable newRectShape(final int color)
    {
        return newShape(new RectShape(), color);
    }

    /**
     * Builds a filled shape drawable in a single colour; the caller sets its bounds before
     * drawing.
     */
    public static ShapeDrawable newShape(final Shape shape, final int color)
    {
        // Reports TRANSLUCENT whatever the colour, so anything drawn behind the shape is not
        // skipped as hidden.
        final ShapeDrawable sd = new ShapeDrawable(shape) {
            @Override
            public int getOpacity()
            {
                return android.graphics.PixelFormat.TRANSLUCENT;
            }
        };
        sd.getPaint().setStyle(Paint.Style.FILL);
        sd.getPaint().setColor(color);
        return sd;
    }

    /**
     * Every call returns the same object reset to (0, 0). A caller that keeps it sees later
     * callers' writes, so copy it if it must last.
     */
    public static Point nullPoint()
    {
        nullPoint.x = 0.0;
        nullPoint.y = 0.0;
        return nullPoint;
    }

    public static double pxToDp(final double px)
    {
        return px / displayDensity();
    }

    public static double pxToDp(final int px)
    {
        return px / displayDensity();
    }

    /**
     * Physical millimetres from 25.4 mm per inch and the horizontal dpi, with 160 dpi when no
     * metrics exist; for example, 320 px at xdpi 320 gives 25.4 mm.
     */
    public static double pxToMm(final double px)
    {
        final DisplayMetrics metrics = getDisplayMetrics();
        return px * 25.4d / (null != metrics ? metrics.xdpi : 160);
    }

    /**
     * scaledDensity includes the user's font scale, so sp values track text size settings; without
     * metrics, px is returned unchanged.
     */
    public static double pxToSp(final double px)
    {
        final DisplayMetrics metrics = getDisplayMetrics();
        if (null == metrics)
        {
            return px;
        }
        else
        {
            return px / metrics.scaledDensity;
        }
    }

    /**
     * right - width                   position left
     * (top + bottom - height) / 2     position top
     */
    public static Rect rightCenter(
            final int left,
            final int top,
            final int right,
            final int bottom,
            final Size size)
    {
        // Aligns to the right edge and centres vertically; for example, right 200, top 0, bottom
        // 100 and size 50x20 give Rect(150, 40, 200, 60).
        return makeRect(right - size.width, (top + bottom - size.height) / 2, size);
    }

    public static void setAlpha(final View view, final float alpha)
    {
        view.setAlpha(alpha);
    }

    /**
     * Inverse of pxToSp; without metrics, sp is returned unchanged.
     */
    public static double spToPx(final double sp)
    {
        final DisplayMetrics metrics = getDisplayMetrics();
        if (null == metrics)
        {
            return sp;
        }
        else
        {
            return sp * metrics.scaledDensity;
        }
    }

    public static MeasureFunction sumFunc()
    {
        return MeasureFunction.SUM_VALUE;
    }

    public static MeasureFunction sumOrMaxFunc(final boolean doMax)
    {
        return doMax ? MeasureFunction.SUM_VALUE : MeasureFunction.MAX_VALUE;
    }

    /**
     * Fills dstRect with childView's own bounds (0, 0, width, height), then maps it up so it holds
     * the child's area in ancestor coordinates. dstRect is overwritten and also returned.
     */
    public static RectF toAncestorCoords(
            final RectF dstRect,
            final View ancestorView,
            final View childView)
    {
        dstRect.set(0, 0, childView.getWidth(), childView.getHeight());
        return transformToAncestor(dstRect, ancestorView, childView);
    }

    /**
     * coords holds one point as {x, y} in childView coordinates and is overwritten with the mapped
     * point. Any other array length throws InvalidParameterException before anything is touched.
     */
    public static void toAncestorCoords(final float[] coords, final View ancestorView, final View childView)
    {
        if (coords.length != 2)
        {
            throw new InvalidParameterException("point.length != 2");
        }
        transformToAncestor(coords, ancestorView, childView);
    }

    /**
     * Maps an x from childView's coordinates into ancestorView's by recursing up one parent per
     * call. Each level applies scroll, left, translation and scale around the pivot; the same view
     * for both returns x unchanged.
     */
    public static float toAncestorX(float x, final View ancestorView, final View childView)
    {
        if (ancestorView == childView)
        {
            return x;
        }
        final float initialX = x;
        // For example, with left 50, no scroll, pivot 0, translationX 10 and scaleX 2, x = 5
        // becomes -0 + 50 + 0 + 10 + 5 * 2 = 70 in the parent.
        x = -childView.getScrollX();
        x += childView.getLeft();
        x += childView.getPivotX();
        x += childView.getTranslationX();
        x += ((float) initialX - childView.getPivotX()) * childView.getScaleX();
        final ViewParent parent = childView.getParent();
        // Recursion stops once the parent is the ancestor, because x is now in its coordinates, or
        // when there is no View parent; in that case the value is in the root's parent space.
        if (parent != ancestorView && parent instanceof View)
        {
            return toAncestorX(x, ancestorView, (View) parent);
        }
        else
        {
            return x;
        }
    }

    /**
     * Vertical counterpart of toAncestorX, using scrollY, top, pivotY, translationY and scaleY.
     */
    public static float toAncestorY(float y, final View ancestorView, final View childView)
    {
        if (ancestorView == childView)
        {
            return y;
        }
        final float initialY = y;
        y = -childView.getScrollY();
        y += childView.getTop();
        y += childView.getPivotY();
        y += childView.getTranslationY();
        y += (float) (initialY - childView.getPivotY()) * childView.getScaleY();
        final ViewParent parent = childView.getParent();
        if (parent != ancestorView && parent instanceof View)
        {
            return toAncestorY(y, ancestorView, (View) parent);
        }
        else
        {
            return y;
        }
    }

    /**
     * Reverse of toAncestorCoords for one {x, y} point: it turns ancestor coordinates into
     * childView's own coordinates in place, with the same length check.
     */
    public static void toDescendantCoords(final float[] coords, final View ancestorView, final View childView)
    {
        if (coords.length != 2)
        {
            throw new InvalidParameterException("point.length != 2");
        }
        transformToDescendant(coords, ancestorView, childView);
    }

    /**
     * (left + right - width) / 2      position left
     * top                             position top
     */
    public static Rect topCenter(
            final int left,
            final int top,
            final int right,
            final int bottom,
            final Size size)
    {
        return makeRect((right + left - size.width) / 2, top, size);
    }

    /**
     * Maps a rect level by level from childView's coordinates into ancestorView's and returns the
     * same RectF. Each level transforms both corners; the ancestor's own transform is not applied
     * because the loop ends when childView reaches it. If the ancestor is never met, the walk
     * stops at the last View parent.
     */
    public static RectF transformToAncestor(final RectF coords, final View ancestorView, View childView)
    {
        // We start here with coordinates of the initialView.
        // Y' = Y - child.scrollY + child.top + child.TranslationY (scaled around the pivot)
        // X' = X - child.scrollX + child.left + child.TranslationX (scaled around the pivot)
        while (childView != ancestorView)
        {
            // map coords from childView into its parent's coordinates
            final float scrollX   = (float) childView.getScrollX();
            final float scrollY   = (float) childView.getScrollY();
            final float loc_x     = (float) childView.getLeft();
            final float loc_y     = (float) childView.getTop();
            final float pivot_x   = (float) childView.getPivotX();
            final float pivot_y   = (float) childView.getPivotY();
            final float offset_x  = childView.getTranslationX();
            final float offset_y  = childView.getTranslationY();
            final float scaleX    = childView.getScaleX();
            final float scaleY    = childView.getScaleY();
            // Each edge goes through the same formula as toAncestorX; for example, left 5 under
            // left 50, translation 10 and scale 2 around pivot 0 becomes 70.
            final float x_top     = loc_x + pivot_x + scaleX * (coords.left - pivot_x) + offset_x - scrollX;
            final float y_top     = loc_y + pivot_y + scaleY * (coords.top - pivot_y) + offset_y - scrollY;
            final float x_right   = loc_x + pivot_x + scaleX * (coords.right - pivot_x) + offset_x - scrollX;
            final float y_bottom  = loc_y + pivot_y + scaleY * (coords.bottom - pivot_y) + offset_y - scrollY;
            coords.set(x_top, y_top, x_right, y_bottom);

            // continue with next parent until ancestorView reached.
            final ViewParent parent = childView.getParent();
            // A non-View parent means the root was passed without meeting the ancestor, so the
            // walk ends with the coordinates mapped through the root.
            if (parent instanceof View)
            {
                childView = (View) parent;
            }
            else
            {
                break;
            }

        }
        return coords;
    }

    /**
     * Point version used by toAncestorCoords. It applies childView's transform first and then one
     * parent per pass, stopping when the next parent is the ancestor or is not a View.
     */
    private static void transformToAncestor(final float[] coords, final View ancestorView, View childView)
    {
        // We start here with coordinates of the initialView.
        // Y' = Y - child.scrollY + child.top + child.TranslationY (scaled around the pivot)
        // X' = X - child.scrollX + child.left + child.TranslationX (scaled around the pivot)
        for (;;)
        {
            // map coords from childView into its parent's coordinates
            final float scrollX      = (float) childView.getScrollX();
            final float scrollY      = (float) childView.getScrollY();
            final float loc_x        = (float) childView.getLeft();
            final float loc_y        = (float) childView.getTop();
            final float pivot_x      = (float) childView.getPivotX();
            final float pivot_y      = (float) childView.getPivotY();
            final float offset_x     = childView.getTranslationX();
            final float offset_y     = childView.getTranslationY();
            final float scaleX       = childView.getScaleX();
            final float scaleY       = childView.getScaleY();
            // Both inputs are saved before coords is written, so y is computed from the old x, y
            // pair.
            final float initial_x    = coords[0];
            final float initial_y    = coords[1];
            final float screen_x     = loc_x + pivot_x + scaleX * (initial_x - pivot_x) + offset_x - scrollX;
            final float screen_y     = loc_y + pivot_y + scaleY * (initial_y - pivot_y) + offset_y - scrollY;
            coords[0] = screen_x;
            coords[1] = screen_y;

            // continue with next parent until ancestorView reached.
            final ViewParent parent = childView.getParent();
            // Stopping before the ancestor leaves the point in the ancestor's own coordinates.
            if (childView != ancestorView && parent != ancestorView && parent instanceof View)
            {
                childView = (View) parent;
            }
            else
            {
                break;
            }
        }
    }

    /**
     * Inverse of the point transformToAncestor. It recurses up first so that the outermost level
     * below the ancestor is undone first, then undoes each level on the way back down to
     * childView.
     */
    private static void transformToDescendant(final float[] coords, final View ancestorView, final View childView)
    {
        final ViewParent parent = childView.getParent();
        if (childView != ancestorView && parent != ancestorView && parent instanceof View)
        {
            transformToDescendant(coords, ancestorView, (View) parent);
        }
        final float scrollX      = (float) childView.getScrollX();
        final float scrollY      = (float) childView.getScrollY();
        final float loc_x        = (float) childView.getLeft();
        final float loc_y        = (float) childView.getTop();
        final float pivot_x      = (float) childView.getPivotX();
        final float pivot_y      = (float) childView.getPivotY();
        final float offset_x     = childView.getTranslationX();
        final float offset_y     = childView.getTranslationY();
        final float scaleX       = childView.getScaleX();
        final float scaleY       = childView.getScaleY();
        final float screen_x     = coords[0];
        final float screen_y     = coords[1];
        // Solves the forward formula for the input; for example, 70 with left 50, translation 10,
        // pivot 0 and scale 2 gives 0 + (70 + 0 - 50 - 10 - 0) / 2 = 5. A zero scale divides by
        // zero and yields Infinity or NaN.
        final float initial_x = pivot_x + ((screen_x + scrollX - loc_x - offset_x - pivot_x) / scaleX);
        final float initial_y = pivot_y + ((screen_y + scrollY - loc_y - offset_y - pivot_y) / scaleY);
        coords[0] = initial_x;
        coords[1] = initial_y;
    }
}
