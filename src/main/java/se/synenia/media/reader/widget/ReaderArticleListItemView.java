/*
 * A list row whose look follows its selected state. Selected rows get the display mode's bar
 * background color and the semibold typeface, and other rows get a transparent background and the
 * regular typeface. Colors are read from the reader settings on every refresh, and the row
 * switches between its play and pause buttons. The text view, both buttons and the divider must
 * exist in the inflated layout, since each method looks them up by id and uses them with no null
 * check.
 */
package se.synenia.media.reader.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import se.synenia.media.reader.R;
import se.synenia.media.reader.dialog.ReaderSettingsDialog;
import se.synenia.media.reader.model.Font;
import se.synenia.media.reader.model.FontWeight;
import se.synenia.media.reader.model.ReaderSettingsValues;
import se.synenia.media.reader.utils.ColorUtils;

public class ReaderArticleListItemView extends RelativeLayout implements ReaderArticleListItem {
    /**
     * These are static, so all rows share them; each constructor reloads both from its own
     * context.
     */
    public static Typeface regularFont;
    public static Typeface semiboldFont;

    public interface Listener {
        void onSelected();
    }

    private Listener listener;

    public ReaderArticleListItemView(Context context) {
        super(context);
        setupFonts(context);
    }

    public ReaderArticleListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupFonts(context);
    }

    public ReaderArticleListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupFonts(context);
    }

    private void invalidateColors() {
        ReaderSettingsValues values = ReaderSettingsDialog.getValues(getContext());
        int foregroundColor = values.getDisplayMode().getForegroundColor();
        int backgroundColor = values.getDisplayMode().getBarBackgroundColor();

        TextView textView = findViewById(R.id.text_view);
        ImageView playButton = findViewById(R.id.play_button);
        ImageView pauseButton = findViewById(R.id.pause_button);
        View dividerView = findViewById(R.id.divider);

        setBackgroundColor(this.isSelected() ? backgroundColor : Color.TRANSPARENT);

        textView.setTextColor(foregroundColor);
        playButton.setColorFilter(foregroundColor);
        pauseButton.setColorFilter(foregroundColor);
        dividerView.setBackgroundColor(ColorUtils.setAlpha(foregroundColor, 0.2f));
    }

    private void invalidateFont() {
        TextView textView = findViewById(R.id.text_view);
        textView.setTypeface(this.isSelected() ? semiboldFont : regularFont);
    }

    private void setupFonts(Context context) {
        regularFont = Font.LATO.getTypeface(context, FontWeight.REGULAR);
        semiboldFont = Font.LATO.getTypeface(context, FontWeight.SEMIBOLD);
    }

    public void invalidateView() {
        invalidateFont();
        invalidateColors();
    }

    /**
     * A row that stops being current is reset to show play, while a row that becomes current keeps
     * whichever button setPlaybuttonVisible chose; styling is then refreshed for the new state.
     */
    public void setIsCurrentItem(boolean currentItem) {
        setSelected(currentItem);

        ImageView playButton = findViewById(R.id.play_button);
        ImageView pauseButton = findViewById(R.id.pause_button);

        if (!currentItem) {
            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
        }

        invalidateView();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Exactly one of the two buttons is visible after this call.
     */
    public void setPlaybuttonVisible(boolean visible) {
        ImageView playButton = findViewById(R.id.play_button);
        ImageView pauseButton = findViewById(R.id.pause_button);

        playButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        pauseButton.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Only the selected flag changes here, and background and font follow on the next
     * invalidateView; the listener, if set, is notified afterwards.
     */
    public void setSelected() {
        setSelected(true);
        if (listener != null) {
            listener.onSelected();
        }
    }
}
