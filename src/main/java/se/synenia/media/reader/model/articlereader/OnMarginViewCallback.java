package se.synenia.media.reader.model.articlereader;

import android.view.View;

/**
 * Receives each view of a document fragment that should follow the page's side margins.
 */
public interface OnMarginViewCallback {
    /**
     * Called once for each view of a fragment that follows the side margins.
     */
    void onView(int index, View view);
}
