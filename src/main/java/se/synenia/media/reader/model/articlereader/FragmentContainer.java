/*
 * Groups child fragments under one article and issue, and the container itself is marked not
 * readable. It reports no text or margin views of its own, so the inherited text helpers do
 * nothing on a container. Recycle and restore are passed on to each direct child that is a
 * RecyclableFragment. Containers are themselves recyclable, so nested containers pass these calls
 * further down. containsFragment searches the whole tree.
 */
package se.synenia.media.reader.model.articlereader;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.synenia.media.reader.model.Article;
import se.synenia.media.reader.model.Issue;

public abstract class FragmentContainer extends DocumentFragment implements RecyclableFragment {
    public Article article;
    public Context context = null;
    /**
     * Holds the children in insertion order; addFragment appends without checking for duplicates.
     */
    public List<DocumentFragment> fragments = new ArrayList();
    public Issue issue;

    public FragmentContainer(Issue issue, Article article, int paragraphIndex) {
        super(paragraphIndex);
        this.readable = false;
        this.article = article;
        this.issue = issue;
    }

    private List<DocumentFragment> getRecyclableFragments() {
        final ArrayList list = new ArrayList();
        final Iterator iterator = this.fragments.iterator();
        while (iterator.hasNext()) {
            final DocumentFragment fragment = (DocumentFragment) iterator.next();
            if ((fragment instanceof RecyclableFragment)) {
                list.add(fragment);
            }
        }
        return list;
    }

    public boolean addFragment(DocumentFragment fragment) {
        return this.fragments.add(fragment);
    }

    /**
     * Searches depth-first using each child's equals and descends into nested containers; an empty
     * container returns false.
     */
    public boolean containsFragment(DocumentFragment fragment) {
        for (DocumentFragment child : this.fragments) {
            if (child.equals(fragment)) {
                return true;
            }
            if (child instanceof FragmentContainer && ((FragmentContainer) child).containsFragment(fragment)) {
                return true;
            }
        }
        return false;
    }

    public void forEachMarginView(Context context, OnMarginViewCallback callback) {
    }

    public void forEachTextView(Context context, OnTextViewCallback callback) {
    }

    /**
     * Works on a filtered list built fresh on each call, so only direct children that implement
     * RecyclableFragment are reached here.
     */
    public void recycle() {
        final Iterator iterator = getRecyclableFragments().iterator();
        while (iterator.hasNext()) {
            ((RecyclableFragment) iterator.next()).recycle();
        }
    }

    public void restore() {
        final Iterator iterator = getRecyclableFragments().iterator();
        while (iterator.hasNext()) {
            ((RecyclableFragment) iterator.next()).restore();
        }
    }
}
