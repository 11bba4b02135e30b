/*
 * Declares a pass over document fragments, with begin and end hooks, a per-fragment hook that
 * takes a Context, and a getter for the resulting list of views.
 */
package se.synenia.media.reader.model.articlereader;

import android.content.Context;
import android.view.View;

import java.util.List;

public abstract interface FragmentFilter {
    public abstract void beginDocument();

    public abstract void endDocument();

    public abstract List<View> getViewList();

    public abstract void onFragment(Context context, DocumentFragment fragment);
}
