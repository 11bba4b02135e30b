/*
 * Shows a slideshow position as centered "current/total" text in a 50 x 30 dp box with a drawable
 * background. The constructor builds the box and label; setCurrentItem and setTotalItemCount each
 * store their value and rewrite the label, and setDisplayMode recolors the label and its
 * background.
 */
package se.synenia.media.reader.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.synenia.media.reader.R;
import se.synenia.media.reader.model.DisplayMode;
import se.synenia.media.reader.model.Font;
import se.synenia.media.reader.model.FontWeight;
import se.synenia.media.reader.utils.ViewUtils;

import androidx.core.graphics.drawable.DrawableCompat;

/**
* A {@link android.widget.LinearLayout} containing a slideshow indicator text.
*/
public class SlideshowPageIndicator extends LinearLayout {

    /**
     * Both counters start at 1, but the label stays empty until a setter or updateLabel runs.
     */
    private int totalItemCount = 1;
    private int currentItem = 1;
    private View view;

    public SlideshowPageIndicator(Context context) {
        super(context);

        view = createView(context);
        TextView textView = view.findViewById(R.id.image_slideshow_indicator_label);
        // Text size is given in sp, so it follows the user's font scale setting.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        addView(view);
    }

    private View createView(Context context) {
        LinearLayout view = new LinearLayout(context);

        // The inner box has a fixed size; the label fills it and is centered both ways.
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewUtils.dpToPx(50), ViewUtils.dpToPx(30)));
        view.setOrientation(HORIZONTAL);
        view.setGravity(Gravity.CENTER);

        TextView textView = new TextView(context);
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The id lets the other methods find the label again through findViewById.
        textView.setId(R.id.image_slideshow_indicator_label);
        textView.setTypeface(Font.LATO.getTypeface(context, FontWeight.REGULAR));
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundResource(R.drawable.slideshow_indicator_background);

        view.addView(textView);

        return view;
    }

    public void setCurrentItem(int currentItem) {
        this.currentItem = currentItem;
        updateLabel();
    }

    @SuppressWarnings("deprecation")
    public void setDisplayMode(Context context, DisplayMode displayMode) {
        // Below Lollipop the method returns at once, leaving the default background and text
        // color.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        Drawable drawable = context.getResources().getDrawable(R.drawable.slideshow_indicator_background);

        // The background takes the mode's foreground color and the text its background color,
        // swapping the two.
        DrawableCompat.setTint(drawable, displayMode.getForegroundColor());

        TextView textView = view.findViewById(R.id.image_slideshow_indicator_label);

        textView.setBackgroundDrawable(drawable);
        textView.setTextColor(displayMode.getBackgroundColor());
    }

    public void setTotalItemCount(int totalItemCount) {
        this.totalItemCount = totalItemCount;
        updateLabel();
    }

    public void updateLabel() {
        TextView textView = view.findViewById(R.id.image_slideshow_indicator_label);
        // Formatted with the default locale, so current 3 and total 12 give 3/12; no range check
        // is done.
        textView.setText(String.format("%d/%d", currentItem, totalItemCount));
    }
}
