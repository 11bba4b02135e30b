/*
 * Display mode parsed from text: exactly "inline" gives INLINE, and anything else, null included,
 * gives FULL_SCREEN.
 */
package se.synenia.media.reader.model.articlereader;

public enum Presentation {

    FULL_SCREEN,
    INLINE;

    public static Presentation fromString(String text) {
        if("inline".equals(text)) {
            return INLINE;
        }
        return FULL_SCREEN;
    }

}
