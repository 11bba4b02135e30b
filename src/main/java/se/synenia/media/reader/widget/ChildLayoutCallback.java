package se.synenia.media.reader.widget;

import android.view.View;

/**
 * Receives the rect computed for one child of a layout.
 */
public interface ChildLayoutCallback {
	/**
	 * l, t, r and b are the child's left, top, right and bottom edges.
	 */
	void doLayout(View child, int l, int t, int r, int b);
}
