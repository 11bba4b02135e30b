/*
 * Specialises the media-item container for images: its fragmentFilter accepts only
 * FragmentImageReference fragments and rejects every other kind.
 */
package se.synenia.media.reader.model.articlereader;

import se.synenia.media.reader.model.Article;
import se.synenia.media.reader.model.Issue;

public class FragmentImageContainer extends FragmentMediaItemContainer {
    public FragmentImageContainer(Issue issue, Article article, int index) {
        super(issue, article, index);
    }

    public boolean fragmentFilter(DocumentFragment fragment) {
        return fragment instanceof FragmentImageReference;
    }
}
