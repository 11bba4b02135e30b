package se.synenia.media.reader.model.articlereader;

/**
 * Asks the media container holding the given fragment to open its slideshow.
 */
public class OpenSlideshowEvent {
    private final DocumentFragment documentFragment;

    /**
     * documentFragment identifies the media container that should open its slideshow.
     */
    public OpenSlideshowEvent(DocumentFragment documentFragment) {
        this.documentFragment = documentFragment;
    }

    public DocumentFragment getDocumentFragment() {
        return documentFragment;
    }
}
