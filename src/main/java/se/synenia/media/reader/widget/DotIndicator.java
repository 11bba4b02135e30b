/*
 * Draws a horizontal row of circular dots, coloring the current one and fading the rest, and
 * shifts itself sideways so the current dot lines up with its own center. Styled attributes set
 * the dot size, spacing, colors and the animated and fadeEdges switches. setNumberOfDots and
 * setCurrentDot change state, redraw and call updateOffset to move the view. Width comes only from
 * the dot count; height comes from the height spec or a 15 px default.
 */
package se.synenia.media.reader.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;

import se.synenia.media.reader.R;
import se.synenia.media.reader.utils.ColorUtils;

public class DotIndicator extends View
{
    private int currentDot;
    private int defaultColor;
    private ShapeDrawable drawable;
    private int dotSize;
    private int dotSpacing;
    private int numberOfDots;
    private int selectedColor;
    private boolean fadeEdges;
    private boolean animated;

    public DotIndicator(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        this.drawable = new ShapeDrawable();
        this.drawable.getPaint().setAntiAlias(true);

        // The colors and flags set here are all overwritten by the attribute reads that follow.
        this.numberOfDots = this.currentDot = 0;
        this.selectedColor = Color.DKGRAY;
        this.defaultColor = Color.GRAY;
        this.fadeEdges = true;
        this.animated = true;

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DotIndicator);
        this.dotSize = a.getDimensionPixelSize(3, 20);
        this.dotSpacing = a.getDimensionPixelSize(4, 8);
        this.selectedColor = a.getColor(2, Color.GRAY);
        this.defaultColor = a.getColor(1, Color.DKGRAY);
        this.animated = a.getBoolean(0, true);
        this.fadeEdges = a.getBoolean(5, true);
        a.recycle();
    }

    /**
     * With animated off, the view sits at a fixed shift of minus half the spacing, whatever the
     * current dot. Otherwise the translation is center minus the current dot's offset, animated
     * over 100 ms when asked. After the animation the view fades to alpha 0 if its half-width
     * rounds to 0, and to 1 otherwise.
     */
    private void updateOffset(final boolean animate)
    {
        final int center = this.getWidth() / 2;
        if (!this.animated)
        {
            setTranslationX(-this.dotSpacing / 2);
        }
        else if (animate)
        {
            final int offset = center - getCurrentDotOffset();
            animate().translationX(offset).setDuration(100).withEndAction(new Runnable()
            {
                @Override
                public void run()
                {
                    DotIndicator.this.animate().alpha(center == 0 ? 0 : 1);
                }
            });
        }
        else
        {
            setTranslationX(center - getCurrentDotOffset());
        }
    }

    public int getCurrentDotOffset()
    {
        // X of the current dot's center from the view's left edge, the same formula onDraw uses.
        // Example: size 20, spacing 8 and dot 2 give 3 × 28 − 10 = 74.
        return (this.currentDot + 1) * (this.dotSize + this.dotSpacing) - this.dotSize / 2;
    }

    @Override public int getMinimumWidth()
    {
        return (this.dotSize + this.dotSpacing) * this.numberOfDots;
    }

    @Override public void onDraw(final Canvas canvas)
    {
        super.onDraw(canvas);
        final float center = getHeight() / 2.0f;
        for (int i = 0; i < this.numberOfDots; i++)
        {
            // With fadeEdges, each non-current dot gets a factor of 0.5 minus 0.06 per dot of
            // distance, e.g. 0.32 three dots away and 0 from nine dots away; without it the factor
            // is 1.
            final float alpha = this.fadeEdges ? (float) Math.max(0, 0.5 - 0.06 * Math.abs(i - this.currentDot)) : 1.0f;
            final Paint paint = this.drawable.getPaint();
            paint.setColor(i == this.currentDot ? this.selectedColor : ColorUtils.setAlpha(this.defaultColor, alpha));
            canvas.drawCircle((i + 1) * (this.dotSize + this.dotSpacing) - this.dotSize / 2, center, this.dotSize / 2.0f, paint);
        }
        this.drawable.getPaint().setColor(Color.TRANSPARENT);
        this.drawable.draw(canvas);
    }

    /**
     * Ignores the width spec and reports getMinimumWidth(); the height takes an exact spec as
     * given, otherwise 15 px, capped by an at-most spec.
     */
    @Override public void onMeasure(final int spec, final int heightSpec)
    {
        super.onMeasure(spec, heightSpec);
        final int specMode = MeasureSpec.getMode(heightSpec);
        final int specSize = MeasureSpec.getSize(heightSpec);
        int size;
        if (specMode == MeasureSpec.EXACTLY)
        {
            size = specSize;
        }
        else
        {
            size = 15;
            if (specMode == MeasureSpec.AT_MOST)
            {
                size = Math.min(size, specSize);
            }
        }
        setMeasuredDimension(getMinimumWidth(), size);
    }

    public void setCurrentDot(final int currentDot, final boolean animate)
    {
        this.currentDot = currentDot;
        invalidate();
        updateOffset(animate);
    }

    public void setDefaultColor(final int defaultColor)
    {
        this.defaultColor = defaultColor;
        invalidate();
    }

    public void setNumberOfDots(final int numberOfDots)
    {
        this.numberOfDots = numberOfDots;
        // Width depends on the dot count, so a new layout is requested.
        requestLayout();
        invalidate();
        updateOffset(false);
    }

    public void setSelectedColor(final int selectedColor)
    {
        this.selectedColor = selectedColor;
        invalidate();
    }
}
