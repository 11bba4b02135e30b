/*
 * A media item container whose row shows only FragmentVideoReference fragments; the same test
 * picks the fragment that getReferenceFragment returns.
 */
package se.synenia.media.reader.model.articlereader;

import se.synenia.media.reader.model.Article;
import se.synenia.media.reader.model.Issue;

public class FragmentVideoContainer extends FragmentMediaItemContainer {
    public FragmentVideoContainer(Issue anIssue, Article anArticle, int fromParagraph) {
        super(anIssue, anArticle, fromParagraph);
    }

    @Override
    public boolean fragmentFilter(DocumentFragment fragment) {
        return fragment instanceof FragmentVideoReference;
    }
}
