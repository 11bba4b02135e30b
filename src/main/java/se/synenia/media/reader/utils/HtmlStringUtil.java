package se.synenia.media.reader.utils;

import java.util.regex.Pattern;

/**
 * Prepares short HTML snippets, such as search hits, to be shown inline with Html.fromHtml.
 */
public class HtmlStringUtil {
    private static final Pattern BLOCK_TAGS =
            Pattern.compile("<\\s*/?\\s*(p|div|br|h[1-6]|li|ul|ol|blockquote)\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    /**
     * Block tags become spaces, so the snippet stays on one run of text, and whitespace is
     * collapsed and trimmed. Inline tags, such as the highlight of a hit, are kept.
     */
    public static String cleanup(String html) {
        String text = BLOCK_TAGS.matcher(html).replaceAll(" ");
        // Collapses only after replacing, because the inserted spaces can sit next to other
        // whitespace: "a<br> b" becomes "a  b", then "a b".
        return WHITESPACE.matcher(text).replaceAll(" ").trim();
    }
}
