/*
 * Walks a nested template-data map and turns it into an Article of HTML paragraphs and Media
 * records. setTemplateData must be called before getArticle. processArticle reads article →
 * document for the headline and fragments, then article → media, then recurses into each entry of
 * subarticles → standard, reporting every item to a Callback in that order. getArticle's callback
 * turns fragments into tagged HTML strings and inserts the headline as an h1 when the first
 * paragraph comes from a fragment without a paragraph_class. Values are read loosely: wrong types
 * and unparsable numbers fall back to defaults.
 */
package se.synenia.media.reader.utils;

import android.text.Html;
import android.text.Spanned;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TemplateDataHelper {

    /**
     * Value record for one media entry; checksum receives the entry's filename value, and
     * focusX/focusY receive its focus left/top values.
     */
    public static class Media {
        public final String checksum;
        public final String mimeType;
        /**
         * Raw HTML text, exposed only as styled text through getText.
         */
        private final String text;
        public final int index;
        public final int width;
        public final int height;
        public final float focusX;
        public final float focusY;

        private Media(String checksum, String mimeType, String text, int index, int width, int height, float focusX, float focusY) {
            this.checksum = checksum;
            this.mimeType = mimeType;
            this.text = text;
            this.index = index;
            this.width = width;
            this.height = height;
            this.focusX = focusX;
            this.focusY = focusY;
        }

        /**
         * Parses the stored HTML into a new Spanned on every call.
         */
        public Spanned getText() {
            return Html.fromHtml(this.text);
        }
    }

    /**
     * One rendered paragraph; id is the paragraph class or fragment key that produced the html.
     */
    public static class HtmlParagraph {
        public final String id;
        public final String html;

        public HtmlParagraph(final String id, final String html) {

            this.id = id;
            this.html = html;
        }
    }

    /**
     * Both lists are filled in traversal order, root article first and subarticles after.
     */
    public static class Article {
        public final List<HtmlParagraph> paragraphs = new ArrayList<>();
        public final List<Media> media = new ArrayList<>();
    }

    /**
     * processArticle calls onHeadline first, then onFragment for each fragment, then onMedia for
     * each media entry, and then repeats this for each subarticle.
     */
    public interface Callback {
        void onMedia(Media media);

        void onHeadline(final Map<String, Object> parent, final String key, final String value);

        void onFragment(Map<String, String> fragment);
    }

    /**
     * Root map; processArticle compares containers against it by reference to check its isRoot
     * flag.
     */
    private Map<String, Object> templateData;

    /**
     * Returns the stored value only when its runtime class equals the default's class exactly.
     * With default false, a stored Boolean true is returned, but the string "true" yields false.
     * defaultValue must be non-null because its class is read.
     */
    private <T> T get(Map<String, String> map, String key, T defaultValue) {
        Object value = map.get(key);
        if (value == null) {
            return defaultValue;
        }
        Class<T> expectedClass = (Class<T>) defaultValue.getClass();
        if (value.getClass().equals(expectedClass)) {
            return expectedClass.cast(value);
        }
        return defaultValue;
    }

    /**
     * Returns null when the key is missing or its value is not a Map, and callers stop on that
     * null.
     */
    private Map<String, Object> getMap(Map<String, Object> map, String key) {
        Object value = map.get(key);
        if (value instanceof Map) {
            return (Map) value;
        }
        return null;
    }

    private void processArticle(Map<String, Object> articleContainer, boolean isRoot, Callback callback) {

        // By operator precedence this is (articleContainer == templateData) != isRoot, so it
        // throws when the root is passed as a subarticle or a non-root map is passed as root.
        if (articleContainer == this.templateData != isRoot) {
            throw new InvalidParameterException("Unexpected parent");
        }
        // A container without an article map, or an article without a document, contributes
        // nothing, including its subarticles.
        Map<String, Object> article = getMap(articleContainer, "article");

        if (article == null) {
            return;
        }

        // article document
        Map<String, Object> document = getMap(article, "document");

        if (document == null) {
            return;
        }

        Object headlineObject = document.get("headline");
        // A document without "fragments" or an article without "media" is treated as having an
        // empty list.
        ArrayList<Map<String, String>> fragments = (ArrayList<Map<String, String>>) document.get("fragments");
        if (fragments == null) {
            fragments = new ArrayList<>();
        }

        // The headline is reported only when it is a String; the document map and key are passed
        // along with it.
        if (headlineObject instanceof String) {
            callback.onHeadline(document, "headline", (String) headlineObject);
        }

        for (Map<String, String> fragment: fragments) {
            callback.onFragment(fragment);
        }

        // article media
        ArrayList<Map<String, String>> media = (ArrayList<Map<String, String>>) article.get("media");
        if (media == null) {
            media = new ArrayList<>();
        }

        for (Map<String, String> current: media) {

            String mime = current.get("mime");
            String name = current.get("filename");
            String text = current.get("text");
            // Numbers arrive as strings: "640" becomes 640, while a missing value or "abc" becomes
            // 0.
            int index = toInt(current.get("index"), 0);
            int width = toInt(current.get("width"), 0);
            int height = toInt(current.get("height"), 0);
            // Focus defaults to left 50 and top 0; a focus map containing only left "30" gives 30
            // and 0.
            float focusLeft = 50;
            float focusTop = 0;

            // The focus entry is a nested map despite the declared value type
            Map<String, Object> focus = (Map) (Object) current.get("focus");
            if (focus != null) {
                focusLeft = toFloat(focus.get("left"), 50);
                focusTop = toFloat(focus.get("top"), 0);
            }

            // The filename value is passed into the checksum slot.
            callback.onMedia(new Media(name, mime, text, index, width, height, focusLeft, focusTop));
        }

        // subarticles
        Map<String, Object> subarticles = getMap(articleContainer, "subarticles");

        if (subarticles == null) {
            return;
        }

        List<Map<String, Object>> standard = (List<Map<String, Object>>) subarticles.get("standard");

        if (standard == null) {
            return;
        }

        for (Map<String, Object> subarticle: standard) {
            // Recursion depth follows the nesting of subarticles in the data.
            processArticle(subarticle, false, callback);
        }
    }

    private String tag(String tag, String text) {
        return tag(tag, text, true);
    }

    /**
     * Wraps text in an opening and closing tag without escaping it; for example, tag("p", "Hi")
     * gives "<p>Hi</p>". When include is false, the text is returned unchanged.
     */
    private String tag(String tag, String text, boolean include) {
        if (!include) {
            return text;
        }
        return "<"+tag+">"+text+"</"+tag+">";
    }

    /**
     * Only String values are parsed. A boxed Float, null, or "x" returns ifNot.
     */
    private float toFloat(Object object, float ifNot) {
        if (!(object instanceof String)) {
            return ifNot;
        }

        try {

            return Float.valueOf((String)object);
        } catch (NumberFormatException e) {
            return ifNot;
        }
    }

    private int toInt(Object object, int ifNot) {
        if (!(object instanceof String)) {
            return ifNot;
        }

        try {

            return Integer.valueOf((String)object);
        } catch (NumberFormatException e) {
            return ifNot;
        }
    }

    /**
     * Builds a new Article on each call. templateData must be set first, because a null root fails
     * on the first map lookup.
     */
    public Article getArticle() {

        final Article article = new Article();

        processArticle(this.templateData, true, new Callback() {
            // Kept for the whole traversal, so a subarticle's headline replaces the root one for
            // later fragments.
            private String headline = "";
            private String headlineKey = "";

            @Override
            public void onMedia(Media media) {
                article.media.add(media);
            }

            @Override
            public void onHeadline(final Map<String, Object> parent, final String key, final String value) {
                this.headline = value;
                this.headlineKey = key;
            }

            @Override
            public void onFragment(Map<String, String> fragment) {
                // Fragments with a paragraph_class become one paragraph each; other fragments go
                // to the fragment_* branch below.
                if (fragment.containsKey("paragraph_class")) {

                    String appClass = fragment.get("paragraph_class");
                    String html = "";
                    String text = get(fragment, "paragraph_text", "");
                    // For vignette, body and lead, fragment_paragraph must be a Boolean true for
                    // the text to be wrapped in <p>; otherwise the text is used bare. Headings and
                    // byline are always wrapped.
                    boolean insert = get(fragment, "fragment_paragraph", false);
                    // Empty text adds no paragraph, whatever its class.
                    if (text.isEmpty()) {
                        return;
                    }

                    // An unlisted class leaves html empty, so no paragraph is added for it.
                    switch (appClass) {
                        case "pt-heading1":
                            html = tag("h1", text);
                            break;
                        case "pt-heading2":
                            html = tag("h2", text);
                            break;
                        case "pt-heading3":
                            html = tag("h3", text);
                            break;
                        case "pt-heading4":
                            html = tag("h4", text);
                            break;
                        case "pt-heading5":
                            html = tag("h5", text);
                            break;
                        case "pt-heading6":
                            html = tag("h6", text);
                            break;
                        case "pt-byline":
                            html = tag("b", text);
                            break;
                        case "pt-vignette":
                            // Vignettes are upper-cased before tagging; for example, "news"
                            // becomes "NEWS".
                            text = text.toUpperCase();
                            html = tag("p", text, insert);
                            break;
                        case "pt-body":
                        case "pt-lead":
                            html = tag("p", text, insert);
                            break;
                    }

                    if (!html.isEmpty()) {
                        article.paragraphs.add(new HtmlParagraph(appClass, html));
                    }
                }
                else {
                    // The headline becomes an h1 only when no paragraph exists yet. If a
                    // paragraph_class fragment comes first, the headline is never inserted.
                    if (article.paragraphs.isEmpty() && !headline.isEmpty()) {
                        article.paragraphs.add(new HtmlParagraph(this.headlineKey, tag("h1", this.headline)));
                    }

                    if (fragment.containsKey("fragment_headline")) {
                        String text = fragment.get("fragment_headline");
                        // Within one fragment the order is headline as h2, then lead, then body,
                        // with lead and body added as raw strings.
                        article.paragraphs.add(new HtmlParagraph("fragment_headline", tag("h2", text)));
                    }

                    if (fragment.containsKey("fragment_lead")) {
                        String text =  fragment.get("fragment_lead");
                        article.paragraphs.add(new HtmlParagraph("fragment_lead", text));
                    }

                    if (fragment.containsKey("fragment_body")) {
                        String text =  fragment.get("fragment_body");
                        article.paragraphs.add(new HtmlParagraph("fragment_body", text));
                    }
                }
            }
        });
        return article;
    }

    /**
     * Replaces the root map used by the next getArticle call.
     */
    public void setTemplateData(Map<String, Object> templateData) {
        this.templateData = templateData;
    }
}
