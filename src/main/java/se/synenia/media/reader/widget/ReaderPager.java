/*
 * A ViewPager that lets nested pagers with more than one page take horizontal drags and lays every
 * page out at its own full height.
 */
package se.synenia.media.reader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class ReaderPager extends ViewPager {
    private static final String TAG = ReaderPager.class.getSimpleName();

    public ReaderPager(Context context) {
        this(context, null);
    }

    public ReaderPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // Any inner ViewPager whose adapter has more than one page is reported scrollable whatever
        // the direction or position, so this pager leaves the drag to it; an empty or one-page
        // inner pager lets this pager swipe.
        if (v != this && v instanceof ViewPager) {
            final PagerAdapter adapter = ((ViewPager)v).getAdapter();
            return adapter != null && adapter.getCount() > 1;
        }
        return super.canScroll(v, checkV, dx, x, y);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Stretch every child to the full height of the pager
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Keeps the horizontal position from the default layout and only replaces top and
            // bottom, with top 0 in the pager's own coordinates.
            int deltaX = child.getLeft();
            int deltaRight = child.getRight();
            child.layout(deltaX, 0, deltaRight, height);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
