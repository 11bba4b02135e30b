/*
 * Overlay with a progress bar, percentage text and cancel button that fades in and out. show and
 * hide animate alpha from its current value. The AnimatedValue callbacks make the view VISIBLE
 * when an animation starts and GONE when a fade ends at zero. onFinishInflate must have run before
 * the listener or progress setters are called, since it binds the child views they use.
 */
package se.synenia.media.reader.widget.startpage;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import se.synenia.media.reader.R;
import se.synenia.media.reader.model.Font;
import se.synenia.media.reader.model.FontWeight;
import se.synenia.media.reader.utils.AnimatedValue;

public class DownloadProgressLayout extends FrameLayout {
    private AnimatedValue animatedValue = new AnimatedValue() {
        @Override
        public void onEnd(float value) {
            // The end value is a float, so anything within a tiny margin of zero counts as fully
            // faded out.
            if (value < 0.00001f) {
                setVisibility(GONE);
            }
        }

        @Override
        public void onStart() {
            setVisibility(VISIBLE);
        }

        @Override
        public void onValueUpdated(float value) {
            setAlpha(value);
        }
    };

    private TextView mCancelButton;
    private ProgressBar mProgressBar;
    private TextView mProgressText;

    public DownloadProgressLayout(Context context) {
        this(context, null);
    }

    public DownloadProgressLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DownloadProgressLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * ProgressBar finds its layers by these IDs and clips the progress layers to the current
     * value. Both clip layers wrap the same foreground shape, so secondary progress draws in the
     * foreground colour too.
     */
    private LayerDrawable createProgressDrawable(int fgColor, int bgColor) {
        ShapeDrawable background = createShape(bgColor);

        ShapeDrawable rectangle = createShape(fgColor);

        ClipDrawable layerFg = new ClipDrawable(rectangle, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        ClipDrawable layerSecondary = new ClipDrawable(rectangle, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        LayerDrawable layerDrawable = new LayerDrawable(
                new Drawable[]{background, layerSecondary, layerFg});

        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.secondaryProgress);
        layerDrawable.setId(2, android.R.id.progress);

        return layerDrawable;
    }

    private ShapeDrawable createShape(int color) {
        ShapeDrawable shapeDrawable = new ShapeDrawable();

        shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
        shapeDrawable.getPaint().setColor(color);

        return shapeDrawable;
    }

    public void hide(float duration) {
        // Starting from the current alpha lets a hide interrupt a running show without a jump.
        animatedValue.from(getAlpha()).to(0, duration).animate();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        Typeface typeface = Font.LATO.getTypeface(getContext(), FontWeight.REGULAR);

        mProgressBar = findViewById(R.id.progress_bar);
        mProgressText = findViewById(R.id.progress_text);
        mCancelButton = findViewById(R.id.cancel_button);

        // White bar over a background of white at about a fifth opacity (alpha 50 of 255).
        mProgressBar.setProgressDrawable(createProgressDrawable(Color.WHITE, Color.argb(50, 255, 255, 255)));
        mProgressText.setTypeface(typeface);
        mCancelButton.setTypeface(typeface);
    }

    public void setOnCancelListener(View.OnClickListener onClickListener) {
        mCancelButton.setOnClickListener(onClickListener);
    }

    /**
     * The text always shows the raw value with a percent sign, e.g. 42 gives "42%", which matches
     * the bar only while its maximum is 100.
     */
    public void setProgress(int progress) {
        mProgressBar.setProgress(progress);
        mProgressText.setText(progress + "%");
    }

    public void show(float duration) {
        animatedValue.from(getAlpha()).to(1, duration).animate();
    }
}
