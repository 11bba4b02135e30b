/*
 * Maps paragraph type names from article data to enum constants, each holding a FragmentFactory
 * that builds the DocumentFragment for a paragraph of that type. fromName() turns a name into a
 * constant, and getFragmentFactory() hands out the factory whose create() takes the text, the
 * paragraph index and a parent ViewGroup. Headings, lead, body and byline become FragmentParagraph
 * instances tagged with their own type. Vignette and quote get dedicated fragments that also
 * receive the parent.
 */
package se.synenia.media.reader.model.articlereader;

import android.view.ViewGroup;

public enum ParagraphType {
    /**
     * INVALID has no name and no factory, so getFragmentFactory() returns null for it and callers
     * must check before calling create().
     */
    INVALID(null, null),

    HEADING1("heading1", new FragmentFactory() {
        @Override
        public DocumentFragment create(String text, int paragraphIndex, ViewGroup root) {
            // root is not used by paragraph fragments; only VIGNETTE and QUOTE pass it on.
            return new FragmentParagraph(HEADING1, text, paragraphIndex);
        }
    }),

    HEADING2("heading2", new FragmentFactory() {
        @Override
        public DocumentFragment create(String text, int paragraphIndex, ViewGroup root) {
            return new FragmentParagraph(HEADING2, text, paragraphIndex);
        }
    }),

    HEADING3("heading3", new FragmentFactory() {
        @Override
        public DocumentFragment create(String text, int paragraphIndex, ViewGroup root) {
            return new FragmentParagraph(HEADING3, text, paragraphIndex);
        }
    }),

    HEADING4("heading4", new FragmentFactory() {
        @Override
        public DocumentFragment create(String text, int paragraphIndex, ViewGroup root) {
            return new FragmentParagraph(HEADING4, text, paragraphIndex);
        }
    }),

    HEADING5("heading5", new FragmentFactory() {
        @Override
        public DocumentFragment create(String text, int paragraphIndex, ViewGroup root) {
            return new FragmentParagraph(HEADING5, text, paragraphIndex);
        }
    }),

    HEADING6("heading6", new FragmentFactory() {
        @Override
        public DocumentFragment create(String text, int paragraphIndex, ViewGroup root) {
            return new FragmentParagraph(HEADING6, text, paragraphIndex);
        }
    }),

    LEAD("lead", new FragmentFactory() {
        @Override
        public DocumentFragment create(String text, int paragraphIndex, ViewGroup root) {
            return new FragmentParagraph(LEAD, text, paragraphIndex);
        }
    }),

    BODY("body", new FragmentFactory() {
        @Override
        public DocumentFragment create(String text, int paragraphIndex, ViewGroup root) {
            return new FragmentParagraph(BODY, text, paragraphIndex);
        }
    }),

    BYLINE("byline", new FragmentFactory() {
        @Override
        public DocumentFragment create(String text, int paragraphIndex, ViewGroup root) {
            return new FragmentParagraph(BYLINE, text, paragraphIndex);
        }
    }),

    VIGNETTE("vignette", new FragmentFactory() {
        @Override
        public DocumentFragment create(String text, int paragraphIndex, ViewGroup root) {
            return new FragmentVignette(text, paragraphIndex, root);
        }
    }),

    QUOTE("quote", new FragmentFactory() {
        @Override
        public DocumentFragment create(String text, int paragraphIndex, ViewGroup root) {
            return new FragmentQuote(text, paragraphIndex, root);
        }
    }),

    CAPTION("caption", new FragmentFactory() {
        @Override
        public DocumentFragment create(String text, int paragraphIndex, ViewGroup root) {
            // Captions are built as FragmentParagraph instances tagged BODY, not CAPTION.
            return new FragmentParagraph(BODY, text, paragraphIndex);
        }
    });

    /**
     * Stored for each constant, while fromName() matches literal strings instead of reading it.
     */
    private String typeName;
    private FragmentFactory fragmentFactory;

    ParagraphType(String typeName, FragmentFactory fragmentFactory) {
        this.typeName = typeName;
        this.fragmentFactory = fragmentFactory;
    }

    /**
     * Matching is case-sensitive, so "body" gives BODY but "Body" gives INVALID, as does any other
     * unknown name; a null name throws NullPointerException from the String switch.
     */
    public static ParagraphType fromName(String name) {
        switch (name) {
            case "heading1": return HEADING1;
            case "heading2": return HEADING2;
            case "heading3": return HEADING3;
            case "heading4": return HEADING4;
            case "heading5": return HEADING5;
            case "heading6": return HEADING6;
            case "lead": return LEAD;
            case "body": return BODY;
            case "byline": return BYLINE;
            case "vignette": return VIGNETTE;
            case "quote": return QUOTE;
            case "caption": return CAPTION;
            default: return INVALID;
        }
    }

    public FragmentFactory getFragmentFactory(){
        return fragmentFactory;
    }

}
