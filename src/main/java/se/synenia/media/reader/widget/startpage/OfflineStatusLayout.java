/*
 * Fades a status image and text in, holds them, then fades them out, driving the view's alpha from
 * an AnimatedValue. show starts one run and ignores later calls until onEnd clears the showing
 * flag. The view is made visible when the run starts and set to GONE when it ends near zero alpha.
 * onFinishInflate binds the child views, so setImage and setText need inflation first.
 */
package se.synenia.media.reader.widget.startpage;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import se.synenia.media.reader.R;
import se.synenia.media.reader.model.Font;
import se.synenia.media.reader.model.FontWeight;
import se.synenia.media.reader.utils.AnimatedValue;

public class OfflineStatusLayout extends FrameLayout {
    private ImageView mImageView;
    private TextView mTextView;
    private boolean showing = false;
    private AnimatedValue animatedValue = new AnimatedValue() {
        @Override
        public void onEnd(float value) {
            // Compares with a small threshold rather than exact zero, so float rounding at the end
            // of the fade still hides the view.
            if (value < 0.00001f) {
                setVisibility(GONE);
            }
            // Locks the same monitor as the synchronized show, so the flag stays consistent
            // between the two.
            synchronized (OfflineStatusLayout.this) {
                showing = false;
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

    public OfflineStatusLayout(Context context) {
        this(context, null);
    }

    public OfflineStatusLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OfflineStatusLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        Typeface robotoMediumTypeface = Font.getApp().getTypeface(getContext(), FontWeight.REGULAR);

        mTextView = findViewById(R.id.text);
        mImageView = findViewById(R.id.image);
        mTextView.setTypeface(robotoMediumTypeface);
    }

    public void setImage(Drawable drawable) {
        mImageView.setImageDrawable(drawable);
    }

    public void setText(String text) {
        mTextView.setText(text);
    }

    /**
     * Starts from the current alpha so a partly faded view continues from there. It rises to 1,
     * holds at 1 for stayDuration, then falls to 0.
     */
    public synchronized void show(final float fadeInDuration, final float stayDuration, final float fadeOutDuration) {
        if (showing)
            return;
        showing = true;
        animatedValue.from(getAlpha())
                .to(1, fadeInDuration)
                .to(1, stayDuration)
                .to(0, fadeOutDuration)
                .animate();
    }
}
