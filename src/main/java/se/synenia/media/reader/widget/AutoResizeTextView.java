/*
 * Shrinks a text view's font at layout time until the wrapped text fits the view's bounds. Each
 * layout pass starts again from the text size read at construction and measures the text with a
 * StaticLayout on a copied paint. It steps the size down one pixel at a time until the text fits
 * or reaches MIN_TEXT_SIZE, then applies the result before the normal layout runs.
 */
package se.synenia.media.reader.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView that auto-resizes it's text to fit within the given size.
 */
public class AutoResizeTextView extends AppCompatTextView
{
    /**
     * Lower bound in pixels for the shrinking loop; text still too large at this size stays at it.
     */
    public static final int MIN_TEXT_SIZE = 20;

    @SuppressWarnings("unused") private static final String TAG = AutoResizeTextView.class.getSimpleName();

    private final float initialTextSize;

    public AutoResizeTextView(final Context context)
    {
        this(context, null);
    }

    public AutoResizeTextView(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AutoResizeTextView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        // Captured once, in pixels, as the starting size for every later layout pass.
        this.initialTextSize = getTextSize();
    }

    @SuppressLint("DrawAllocation") @Override public void onLayout(final boolean changed, final int left, final int top, final int right,
                                                                   final int bottom)
    {
        if (getText().length() > 0)
        {
            final int maxWidth = right - left;
            int maxHeight = bottom - top;

            // Start with initial text size
            float newTextSize = this.initialTextSize;
            // Measure from the initial size so earlier shrinking does not carry over when more room is available.
            final TextPaint paint = new TextPaint(getPaint());
            paint.setTextSize(newTextSize);

            final float multiplier = getLineSpacingMultiplier();
            final float spacingAddition = getLineSpacingExtra();

            StaticLayout layout = new StaticLayout(getText(), paint, maxWidth, Layout.Alignment.ALIGN_NORMAL, multiplier, spacingAddition, true);
            // Example: starting at 40 px, if the text first fits at 33 px, the loop builds layouts
            // at 39 down to 33 and stops there.
            while ((layout.getWidth() > maxWidth || layout.getHeight() > maxHeight) && newTextSize > MIN_TEXT_SIZE)
            {
                newTextSize--;
                paint.setTextSize(newTextSize);
                layout = new StaticLayout(getText(), paint, maxWidth, Layout.Alignment.ALIGN_NORMAL, multiplier, spacingAddition, true);
            }
            // Applied only when it differs, in pixels to match getTextSize(), so a pass that ends
            // at the current size does not set the text size again.
            if (newTextSize != getTextSize())
            {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
            }
        }

        super.onLayout(changed, left, top, right, bottom);
    }
}
