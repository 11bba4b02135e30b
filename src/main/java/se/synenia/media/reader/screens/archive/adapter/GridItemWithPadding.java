/*
 * Adds a fixed 10-pixel gap on every side of each RecyclerView item, so neighbouring items end up
 * 20 pixels apart.
 */
package se.synenia.media.reader.screens.archive.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridItemWithPadding extends RecyclerView.ItemDecoration {
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Raw pixels, not scaled by screen density.
        int padding = 10;

        outRect.left = padding;
        outRect.right = padding;
        outRect.top = padding;
        outRect.bottom = padding;
    }
}
