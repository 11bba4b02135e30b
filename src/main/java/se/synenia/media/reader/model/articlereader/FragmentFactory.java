package se.synenia.media.reader.model.articlereader;

import android.view.ViewGroup;

/**
 * Builds the document fragment for one paragraph type from the paragraph's HTML text.
 */
public abstract class FragmentFactory {
    /**
     * One subclass per paragraph type, with text being that paragraph's HTML.
     */
    public abstract DocumentFragment create(String text, int paragraphIndex, ViewGroup root);
}
