/*
 * Smooth scroller that stops with the target view centred in the visible box instead of aligned to
 * an edge, ignoring the snap preference.
 */
package se.synenia.media.reader.layout;

import android.content.Context;

import androidx.recyclerview.widget.LinearSmoothScroller;

public class CenterSmoothScroller extends LinearSmoothScroller {
    public CenterSmoothScroller(Context context) {
        super(context);
    }

    @Override
    public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
        final int viewCenter = viewStart + (viewEnd - viewStart) / 2;
        final int boxCenter = boxStart + (boxEnd - boxStart) / 2;
        // Example: a view spanning 100..200 has centre 150 and a box spanning 0..400 has centre
        // 200, so dt is 50.
        return boxCenter - viewCenter;
    }
}
