/*
 * Walks a ViewGroup's children by index, reading the live child count on each call; past the last
 * child, next() returns null.
 */
package se.synenia.media.reader.widget;

import android.view.View;
import android.view.ViewGroup;

import java.util.Iterator;

public class ChildIterator implements Iterator<View>
{
    private int pos = 0;
    private final ViewGroup parentView;

    public ChildIterator(final ViewGroup parentView)
    {
        this.parentView = parentView;
    }

    @Override public boolean hasNext()
    {
        return this.pos < this.parentView.getChildCount();
    }

    @Override public View next()
    {
        if (this.pos < this.parentView.getChildCount())
        {
            return this.parentView.getChildAt(this.pos++);
        }
        return null;
    }

    @Override public void remove()
    {
        // Removes the child last returned by next() and steps the index back, so the following
        // child is not skipped; before any next() it does nothing.
        if (this.pos > 0)
        {
            this.parentView.removeViewAt(--this.pos);
        }
    }
}
