/*
 * Adds horizontal spacing around each RecyclerView item: every item gets horizontalSpace on both
 * sides, and the first item's left and the last item's right get horizontalEdgeSpace instead. For
 * example, with space 8 and edge 16, the first item gets 16 and 8, middle items get 8 and 8, and
 * the last gets 8 and 16.
 */
package se.synenia.media.reader.widget.startpage;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private int horizontalSpace;
    private int horizontalEdgeSpace;

    public SpacesItemDecoration(int horizontalSpace, int horizontalEdgeSpace) {
        this.horizontalSpace = horizontalSpace;
        this.horizontalEdgeSpace = horizontalEdgeSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.right = outRect.left = horizontalSpace;
        int position = parent.getChildAdapterPosition(view);

        // Because of the else-if, a list with one item gets the edge space only on the left and
        // keeps horizontalSpace on the right.
        if (position == 0) {
            outRect.left = horizontalEdgeSpace;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            outRect.right = horizontalEdgeSpace;
        }
    }
}
