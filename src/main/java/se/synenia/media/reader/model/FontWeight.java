/*
 * Names the five weights and styles that Font maps to typefaces.
 */
package se.synenia.media.reader.model;

public enum FontWeight {

    REGULAR,
    SEMIBOLD,
    BOLD,
    ITALIC,
    BOLD_ITALIC
}
