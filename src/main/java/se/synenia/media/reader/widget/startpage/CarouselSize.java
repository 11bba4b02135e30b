package se.synenia.media.reader.widget.startpage;

/**
 * Sizes of a carousel's issue cells, named as in the "size" param.
 */
public enum CarouselSize {
    /**
     * Renaming a constant changes which param value it matches.
     */
    small, medium, large, xlarge
}
