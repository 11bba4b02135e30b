/*
 * Displays one paragraph of text for a Reader and turns a tap into a character position. A touch
 * listener added on attach records the down point, drops it if the finger moves too far, and on
 * release maps the point to a line and character offset that it passes to Reader.goToCharacter
 * with this view's paragraph index. init must have been called for taps to reach a reader, and the
 * paragraph index defaults to 0. The bottom margin from the styled attributes is applied on
 * attach, and setSpanned can upper-case the text.
 */
package se.synenia.media.reader.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import se.synenia.media.reader.R;
import se.synenia.media.reader.reader.Reader;
import se.synenia.media.reader.utils.SpannedUtils;
import se.synenia.media.reader.utils.ViewUtils;

public class ReaderTextView extends AppCompatTextView {
    private Reader reader = null;
    private int paragraphIndex = 0;
    private boolean upperCased = false;
    private CharSequence originalString = null;
    private int bottomMargin = 0;

    public ReaderTextView(Context context) {
        this(context, null, 0);
    }

    public ReaderTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReaderTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray styles = context.obtainStyledAttributes(attrs, R.styleable.ReaderTextView);
        // Index 0 is the first attribute of the ReaderTextView styleable; without it the default
        // paragraph spacing dimension is used.
        bottomMargin = styles.getDimensionPixelSize(0, context.getResources().getDimensionPixelSize(R.dimen.default_paragraph_spacing));
        styles.recycle();
    }

    public void clearSelection() {
        // Needs init first, since reader is null before that.
        reader.clearSelection();
    }

    @Override
    public MovementMethod getDefaultMovementMethod() {
        return LinkMovementMethod.getInstance();
    }

    @Override
    public CharSequence getText() {
        return originalString == null ? super.getText() : originalString;
    }

    public void init(Reader reader) {
        this.reader = reader;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The layout editor preview skips the margin and touch setup.
        if (isInEditMode()) {
            return;
        }
        final ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // The margin is applied only when the parent uses margin layout params; setLayoutParams is
        // called again so the change triggers a new layout.
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
            marginLayoutParams.setMargins(
                    marginLayoutParams.leftMargin,
                    marginLayoutParams.topMargin,
                    marginLayoutParams.rightMargin,
                    bottomMargin
            );
            setLayoutParams(marginLayoutParams);
        }

        setOnTouchListener(new OnTouchListener() {
            private ViewUtils.Point touchPoint = null;
            // Five density-independent pixels in screen pixels, for example 10 on a density 2
            // screen; a move beyond it in x or y ends the tap.
            private double MOVEMENT_THRESHOLD = getResources().getDisplayMetrics().density * 5;

            public boolean onTouch(View view, MotionEvent motionEvent) {
                ViewUtils.Point newTouchPoint;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        newTouchPoint = new ViewUtils.Point(motionEvent.getX(), motionEvent.getY());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // There is no recorded down point, or an earlier move has already dropped
                        // it.
                        if (touchPoint == null) {
                            return true;
                        }
                        if (Math.abs(motionEvent.getX() - touchPoint.x) > MOVEMENT_THRESHOLD ||
                                Math.abs(motionEvent.getY() - touchPoint.y) > MOVEMENT_THRESHOLD) {
                            touchPoint = null;
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Returns false, not consuming the release, when the gesture was a drag or
                        // the text has no layout or reader yet.
                        if (touchPoint == null || getLayout() == null || reader == null) {
                            return false;
                        }
                        Layout layout = getLayout();
                        // Uses the down point, not the release point, to find the character.
                        int line = layout.getLineForVertical((int) touchPoint.y);
                        int offset = layout.getOffsetForHorizontal(line, (float) touchPoint.x);
                        reader.goToCharacter(paragraphIndex, offset);
                        return true;
                    default:
                        return true;

                }
                // Only ACTION_DOWN reaches here, so this starts a new tap; the other actions
                // return above.
                touchPoint = newTouchPoint;
                return true;
            }
        });
    }

    public void setParagraphIndex(int paragraphIndex) {
        this.paragraphIndex = paragraphIndex;
    }

    public void setSpanned(Spanned spanned) {
        // The flag is read only here, so setUpperCased must come before setSpanned to affect the
        // text.
        if (upperCased) {
            setText(SpannedUtils.toUpperCase(spanned));
        } else {
            setText(spanned);
        }
    }

    public void setUpperCased(boolean upperCased) {
        this.upperCased = upperCased;
    }

    @Override
    public String toString() {
        return getText().toString();
    }

}
