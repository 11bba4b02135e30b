/*
 * A clickable vector-image checkbox. Two AvgImage copies, one per state, are parsed from raw
 * resources and colored from the ReaderCheckbox styleable attributes, and the shown image is
 * swapped whenever the state is set. Each click flips the state through setChecked, which notifies
 * the listener only when the value actually changes.
 */
package se.synenia.media.reader.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import se.synenia.media.reader.R;
import se.synenia.media.reader.avg.AvgImage;
import se.synenia.media.reader.avg.AvgImageView;
import se.synenia.media.reader.avg.AvgParser;

public class ReaderCheckbox extends AvgImageView {

    private final AvgImage avgImageChecked;
    private final AvgImage avgImageUnchecked;

    private boolean checked = false;
    private OnCheckedChangeListener onCheckedChangeListener = null;

    public ReaderCheckbox(Context context) {
        this(context, null);
    }

    public ReaderCheckbox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReaderCheckbox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Shown until one of the colored copies built below replaces it.
        setAvgImage(R.raw.circular_checkbox_checked);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(!checked);
            }
        });

        avgImageChecked = AvgParser.createFromRawResourceId(this.getContext().getResources(),
                R.raw.circular_checkbox_checked);
        avgImageUnchecked = AvgParser.createFromRawResourceId(this.getContext().getResources(),
                R.raw.circular_checkbox_unchecked);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ReaderCheckbox);

        // Index 0 colors the checked background and index 3 its foreground. Index 3 is also the
        // fallback for the optional outline (5) and checkmark (2), and those classes keep their
        // parsed colors when the attributes are absent. Unset 0 or 3 give color 0.
        if (avgImageChecked != null) {
            int checkedBackgroundColor  = a.getColor(0, 0);
            int uncheckedOutlineColor   = a.getColor(3, 0);

            avgImageChecked.setColorForClass("background", checkedBackgroundColor);
            avgImageChecked.setColorForClass("foreground", uncheckedOutlineColor);

            if (a.hasValue(5)) {
                int checkedOutlineColor = a.getColor(5, uncheckedOutlineColor);
                avgImageChecked.setColorForClass("outline", checkedOutlineColor);
            }
            if (a.hasValue(2)) {
                int checkmarkColor = a.getColor(2, uncheckedOutlineColor);
                avgImageChecked.setColorForClass("checkmark", checkmarkColor);
            }
        }

        // The unchecked image takes its background from index 1 and its foreground from index 4.
        if (avgImageUnchecked != null) {
            int uncheckedBackgroundColor = a.getColor(1, 0);
            int uncheckedForegroundColor = a.getColor(4, 0);

            avgImageUnchecked.setColorForClass("background", uncheckedBackgroundColor);
            avgImageUnchecked.setColorForClass("foreground", uncheckedForegroundColor);
        }

        a.recycle();

        // checked is still false during construction, so the unchecked image is shown first.
        if (checked) {
            setAvgImage(avgImageChecked);
        } else {
            setAvgImage(avgImageUnchecked);
        }
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * The image is reset even when the value is unchanged; only a real change reaches the
     * listener.
     */
    public void setChecked(boolean checked) {
        boolean wasChecked = this.checked;
        this.checked = checked;

        setAvgImage(checked ? avgImageChecked : avgImageUnchecked);

        if (wasChecked != checked && onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(this, this.checked);
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        onCheckedChangeListener = listener;
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(ReaderCheckbox checkBox, boolean isChecked);
    }
}
