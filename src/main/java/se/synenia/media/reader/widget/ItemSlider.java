/*
 * Turns a horizontal touch drag into a choice among itemCount equal slots between the paddings. A
 * press records the current item; then each press or move maps x to an item, updates the current
 * item and reports a hover. Lifting the finger selects. A cancel event, a release above the view's
 * top, or a drag above it restores the item held at the press and reports a cancel. Current-item
 * changes go through setCurrentItem, which informs a separate listener and is blocked while
 * onSelect runs.
 */
package se.synenia.media.reader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import se.synenia.media.reader.utils.MathUtils;

public class ItemSlider extends View
{
    /**
     * Horizontal pixel span of one slot in this view's coordinates.
     */
    public static class Extents
    {
        public float left;
        public float right;

        public Extents(final float left, final float right)
        {
            super();
            this.left = left;
            this.right = right;
        }

        public float centerX()
        {
            return 0.5f * (this.left + this.right);
        }
    }

    public interface Listener
    {
        /**
         * Receives the raw screen x from the event, not a view-local x.
         */
        void onHover(int idx, float x);

        /**
         * Receives the current item after it has been restored to the pressed-on one.
         */
        void onCancel(int idx);

        void onSelect(int idx);
    }

    public interface OnSetCurrentItemListener
    {
        /**
         * Called on each accepted setCurrentItem, even when the old and new items are equal.
         */
        void onSetCurrentItem(int oldItem, int newItem);
    }

    private Listener listener = null;
    private OnSetCurrentItemListener onSetCurrentItemListener = null;
    private int itemCount = 0;
    /**
     * The item that was current at the last press, restored on cancel.
     */
    private int prevItem = 0;
    private int currentItem = 0;
    /**
     * True from a press until the gesture ends or is cancelled; events outside that span are
     * ignored.
     */
    private boolean tracking = false;
    /**
     * Set only while onSelect runs, so setCurrentItem calls made from inside it are ignored.
     */
    private boolean inOnSelect = false;

    public ItemSlider(final Context context)
    {
        super(context);
    }

    public ItemSlider(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ItemSlider(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public int getCurrentItem()
    {
        return this.currentItem;
    }

    public int getItemCount()
    {
        return this.itemCount;
    }

    /**
     * Example: width 300 with no padding and 3 items gives item 1 the span 100 to 200. With no
     * items the whole width is returned, and out-of-range indices collapse to the left or right
     * edge.
     */
    public Extents getItemExtents(final int index)
    {
        final int left = getPaddingLeft();
        final int right = getWidth() - getPaddingRight();

        if (this.itemCount == 0) return new Extents(left, right);
        if (index < 0) return new Extents(left, left);
        if (index >= this.itemCount) return new Extents(right, right);

        final float itemWidth = ((float) (right - left)) / this.itemCount;
        final float l = left + index * itemWidth;
        final float r = l + itemWidth;
        return new Extents(l, r);
    }

    /**
     * @return item index at position x (in pixel coordinates) in this view
     */
    public int itemAtX(final double x)
    {
        if (this.itemCount == 0) return -1;

        final int left = getPaddingLeft();
        final int right = getWidth() - getPaddingRight();
        if (x < left) return 0;
        if (x >= right) return this.itemCount - 1;

        // Scales by itemCount − 1 and rounds, so the edges map to the first and last items.
        // Example: width 300, 3 items and x 80 give 2 × 80 / 300 ≈ 0.53, which rounds to item 1.
        final double index = ((this.itemCount - 1) * (x - left)) / (right - left);
        return MathUtils.clamp((int) Math.round(index), 0, this.itemCount - 1);
    }

    @Override public boolean onTouchEvent(final MotionEvent ev)
    {
        try
        {
            switch (ev.getActionMasked())
            {
                case MotionEvent.ACTION_DOWN:
                {
                    this.prevItem = this.currentItem;
                    this.tracking = true;
                }
                // fall through: a press is handled like a move
                case MotionEvent.ACTION_MOVE:
                {
                    // Once a drag above the top has ended tracking, further moves are ignored
                    // until the next press.
                    if (!this.tracking) return true;

                    // TODO: get over/under slider from surrounding view?
                    if (ev.getY() < 0)
                    {
                        this.tracking = false;
                        setCurrentItem(this.prevItem);
                        if (this.listener != null) this.listener.onCancel(this.currentItem);
                    }
                    else
                    {
                        final int item = itemAtX(ev.getX());
                        // itemAtX returns −1 only when there are no items.
                        if (item == -1)
                        {
                            setCurrentItem(this.prevItem);
                        }
                        else
                        {
                            setCurrentItem(item);
                        }
                        if (this.listener != null)
                        {
                            if (item == -1)
                            {
                                this.listener.onCancel(this.currentItem);
                            }
                            else
                            {
                                this.listener.onHover(item, ev.getRawX());
                            }
                        }
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                {
                    if (!this.tracking) return true;

                    this.tracking = false;
                    // A cancel event or a release above the top counts as no item, so the
                    // pressed-on item comes back.
                    final int item = (ev.getActionMasked() == MotionEvent.ACTION_CANCEL || ev.getY() < 0) ? -1 : itemAtX(ev.getX());
                    if (item == -1)
                    {
                        setCurrentItem(this.prevItem);
                    }
                    else
                    {
                        setCurrentItem(item);
                    }
                    if (this.listener != null)
                    {
                        if (item == -1)
                        {
                            this.listener.onCancel(this.currentItem);
                        }
                        else
                        {
                            // Blocks setCurrentItem for the duration of the callback; the finally
                            // block clears it.
                            this.inOnSelect = true;
                            this.listener.onSelect(item);
                        }
                    }
                    return true;
                }
            }
            // Other actions are not consumed.
            return false;
        }
        finally
        {
            // Runs for every event, including the early returns, so the guard is cleared each time
            // and the base View still receives the event.
            this.inOnSelect = false;
            super.onTouchEvent(ev);
        }
    }

    public void setCurrentItem(final int newItem)
    {
        // Ignored while onSelect runs, since the selection has already been applied.
        if (this.inOnSelect) return;

        final int oldItem = this.currentItem;
        this.currentItem = newItem;
        if (this.onSetCurrentItemListener != null) this.onSetCurrentItemListener.onSetCurrentItem(oldItem, newItem);
    }

    public void setItemCount(final int itemCount)
    {
        // Only stores the count; currentItem is left as it is.
        this.itemCount = itemCount;
    }

    public void setListener(final Listener listener)
    {
        this.listener = listener;
    }

    public void setOnSetCurrentItemListener(final OnSetCurrentItemListener listener)
    {
        this.onSetCurrentItemListener = listener;
    }
}
