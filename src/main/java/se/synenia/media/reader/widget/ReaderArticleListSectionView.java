/*
 * A section header row in the article list. Refreshing it only recolors its name and divider from
 * the display mode's foreground color, and it ignores play button requests.
 */
package se.synenia.media.reader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.synenia.media.reader.R;
import se.synenia.media.reader.dialog.ReaderSettingsDialog;
import se.synenia.media.reader.model.ReaderSettingsValues;
import se.synenia.media.reader.utils.ColorUtils;

public class ReaderArticleListSectionView extends LinearLayout implements ReaderArticleListItem {

    public ReaderArticleListSectionView(Context context) {
        this(context, null);
    }

    public ReaderArticleListSectionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReaderArticleListSectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Needs views with the ids section_name and divider in the inflated layout.
     */
    public void invalidateColors() {
        ReaderSettingsValues values = ReaderSettingsDialog.getValues(getContext());
        int foregroundColor = values.getDisplayMode().getForegroundColor();

        TextView textView = findViewById(R.id.section_name);
        textView.setTextColor(foregroundColor);
        // The name's background uses the foreground color passed through ColorUtils.setAlpha with
        // 0.05, against 0.2 for the divider.
        textView.setBackgroundColor(ColorUtils.setAlpha(foregroundColor, 0.05f));

        findViewById(R.id.divider).setBackgroundColor(ColorUtils.setAlpha(foregroundColor, 0.2f));
    }

    @Override
    public void invalidateView() {
        invalidateColors();
    }

    public void setPlaybuttonVisible(boolean visible) {
        // Section headers have no play button.
    }
}
