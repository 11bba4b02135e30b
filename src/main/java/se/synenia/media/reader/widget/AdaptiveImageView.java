/*
 * Sizes an image view as a fraction of another view's current width and/or height rather than only
 * from its measure specs. The constructor reads three optional styled attributes (reference, width
 * fraction, height fraction) into final fields, each paired with a flag so an absent attribute
 * differs from a value of 0. onMeasure takes the parent, or the view found from the reference id,
 * and scales its laid-out size. When only one fraction is set and a drawable exists, the other
 * side comes from the drawable's intrinsic aspect ratio.
 */
package se.synenia.media.reader.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import se.synenia.media.reader.R;
import se.synenia.media.reader.utils.ViewUtils;

public class AdaptiveImageView extends AppCompatImageView
{
    /**
     * Each has* flag records whether its attribute was present; the matching value field is read
     * only when that flag is true.
     */
    private final boolean hasHeightFraction;
    private final float heightFraction;
    private final boolean hasReferenceId;
    private final int referenceId;
    private final boolean hasWidthFraction;
    private final float widthFraction;

    public AdaptiveImageView(final Context context)
    {
        this(context, null);
    }

    public AdaptiveImageView(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AdaptiveImageView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AdaptiveImageView);

        // reference id
        if (a.hasValue(1))
        {
            this.hasReferenceId = true;

            // getResourceId yields 0 when the attribute holds a plain string rather than an @id
            // reference, which sends it to the lookup by name below.
            int referenceId = a.getResourceId(1, 0);
            if (referenceId == 0)
            {
                // Reference id specified by name (as in 'android:id="something"')
                final String refIdStr = a.getString(1);
                // Resolves the name among this app's "id" resources; an unknown name leaves
                // referenceId at 0.
                referenceId = getResources().getIdentifier(refIdStr, "id", context.getPackageName());
            }
            this.referenceId = referenceId;
        }
        else
        {
            this.hasReferenceId = false;
            this.referenceId = 0;
        }

        // width fraction
        if (a.hasValue(2))
        {
            this.hasWidthFraction = true;
            this.widthFraction = a.getFloat(2, 0);
        }
        else
        {
            this.hasWidthFraction = false;
            this.widthFraction = 0;
        }

        // height fraction
        if (a.hasValue(0))
        {
            this.hasHeightFraction = true;
            this.heightFraction = a.getFloat(0, 0);
        }
        else
        {
            this.hasHeightFraction = false;
            this.heightFraction = 0;
        }

        a.recycle();
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // With neither fraction set, the size computed by super.onMeasure stands.
        if (!this.hasWidthFraction && !this.hasHeightFraction) return;

        // Defaults to the parent; a reference id that finds no view also falls back to it.
        View reference = (View) getParent();
        if (this.hasReferenceId)
        {
            final View v = ViewUtils.findViewById(this.referenceId, this);
            if (v != null) reference = v;
        }

        int newWidth = getMeasuredWidth();
        int newHeight = getMeasuredHeight();

        if (this.hasWidthFraction)
        {
            // Uses the reference's width from its last layout pass, not a measure spec. Example:
            // 0.25 × 1082 = 270.5, plus 0.5 is 271.0, which truncates to 271; adding 0.5 rounds
            // positive values half up.
            newWidth = (int) ((this.widthFraction * reference.getWidth()) + 0.5);
        }
        if (this.hasHeightFraction)
        {
            newHeight = (int) ((this.heightFraction * reference.getHeight()) + 0.5);
        }

        if (this.hasWidthFraction && this.hasHeightFraction)
        {
            setMeasuredDimension(newWidth, newHeight);
            return;
        }

        final Drawable drawable = getDrawable();
        if (drawable == null)
        {
            setMeasuredDimension(newWidth, newHeight);
        }
        else
        {
            // Keep aspect ratio
            final double aspectRatio = (double) drawable.getIntrinsicWidth() / (double) drawable.getIntrinsicHeight();
            // Example: a 400×200 drawable gives a ratio of 2.0, so a width of 270 yields a height
            // of 135, and a height of 135 with no width fraction yields a width of 270.
            if (this.hasWidthFraction)
            {
                newHeight = (int) (((double) newWidth / aspectRatio) + 0.5);
            }
            else
            {
                newWidth = (int) (((double) newHeight * aspectRatio) + 0.5);
            }
            setMeasuredDimension(newWidth, newHeight);
        }
    }
}
