/*
 * Base for containers that show a chosen subset of their fragments side by side in a centered
 * horizontal row. Subclasses pick that subset through fragmentFilter, which also decides what
 * getReferenceFragment returns. getView keeps one LinearLayout but clears and refills it on every
 * call, so it always reflects the current fragments.
 */
package se.synenia.media.reader.model.articlereader;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import se.synenia.media.reader.model.Article;
import se.synenia.media.reader.model.Issue;

public abstract class FragmentMediaItemContainer extends FragmentContainer {

    private LinearLayout view = null;

    public FragmentMediaItemContainer(Issue anIssue, Article anArticle, int fromParagraph) {
        super(anIssue, anArticle, fromParagraph);
    }

    public abstract boolean fragmentFilter(DocumentFragment fragment);

    /**
     * Returns the first FragmentParagraph among the fragments, or null when there is none.
     */
    public FragmentParagraph getCaptionFragment() {
        for (DocumentFragment fragment : fragments) {
            if (fragment instanceof FragmentParagraph) {
                return (FragmentParagraph) fragment;
            }
        }
        return null;
    }

    /**
     * Returns the first fragment that fragmentFilter accepts, cast to FragmentReference, or null
     * when none matches. The cast requires the filter to accept only FragmentReference subclasses.
     */
    public FragmentReference getReferenceFragment() {
        for (DocumentFragment fragment : fragments) {
            if (fragmentFilter(fragment)) {
                return (FragmentReference) fragment;
            }
        }
        return null;
    }

    @Override
    public View getView(Context context) {
        this.context = context;

        if (view == null) {
            view = new LinearLayout(context);
            view.setOrientation(LinearLayout.HORIZONTAL);
            view.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(params);
        }

        // Clearing first lets the same fragment views be added again on each call; addView rejects
        // a child that still has a parent.
        view.removeAllViews();
        for (DocumentFragment fragment : fragments) {
            if (fragmentFilter(fragment)) {
                view.addView(fragment.getView(context));
            }
        }

        return view;
    }
}
