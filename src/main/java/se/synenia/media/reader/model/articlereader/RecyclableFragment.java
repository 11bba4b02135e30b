package se.synenia.media.reader.model.articlereader;

/**
 * A document fragment that can free its heavy view content (bitmaps) while off screen and load it
 * again when shown; restore follows a recycle.
 */
public interface RecyclableFragment {
    /**
     * Frees bitmaps while off screen. restore must run before the content is shown again.
     */
    void recycle();

    void restore();
}
