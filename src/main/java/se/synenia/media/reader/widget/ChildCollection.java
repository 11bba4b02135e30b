package se.synenia.media.reader.widget;

import android.view.View;
import android.view.ViewGroup;

import java.util.Iterator;

/**
 * The children of a view group, for for-each loops.
 */
public class ChildCollection implements Iterable<View> {
	private final ViewGroup parentView;

	public ChildCollection(ViewGroup parentView) {
		this.parentView = parentView;
	}

	@Override
	public Iterator<View> iterator() {
		// Returns a new iterator on each call, so the collection can be looped more than once.
		return new ChildIterator(parentView);
	}
}
