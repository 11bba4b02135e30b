package se.synenia.media.reader.widget;

/**
 * A row of the reader's article list: a section header or an article.
 */
public interface ReaderArticleListItem {
    void invalidateView();

    /**
     * Shows or hides the row's play button.
     */
    void setPlaybuttonVisible(boolean visible);
}
