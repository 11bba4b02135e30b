/*
 * Base class for one piece of an article's reader layout; subclasses supply its view through
 * getView and report their text and margin views through the two forEach methods. Most shared
 * operations here pass a callback to forEachTextView, so they reach exactly the text views a
 * subclass reports. These operations cover applying reader settings, clearing selection,
 * initialising text views, setting paragraph spacing and joining text. applyValues also records
 * the character ranges of URL spans, which getUrlSpans exposes. Flags mark whether the piece is
 * readable, a byline, a heading or a vignette.
 */
package se.synenia.media.reader.model.articlereader;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.synenia.media.reader.dialog.ArticleTypefaceSpan;
import se.synenia.media.reader.dialog.TypefaceSpan;
import se.synenia.media.reader.model.ReaderSettingsValues;
import se.synenia.media.reader.reader.Reader;
import se.synenia.media.reader.widget.ReaderTextView;

public abstract class DocumentFragment {
    /**
     * On by default; FragmentContainer turns it off for itself.
     */
    public boolean readable = true;
    public boolean byline;
    public boolean heading;
    public boolean vignette;
    /**
     * Both indexes start from the constructor value. Only paragraphIndex changes later, through
     * setParagraphIndex, so the original index stays available.
     */
    private int originalParagraphIndex;
    private int paragraphIndex;
    /**
     * applyValues fills this map with each URLSpan's start and end offsets. Entries are added or
     * overwritten per span object and are never removed here.
     */
    private Map<URLSpan, int[]> urlSpans = new HashMap();

    public DocumentFragment() {
        this(0);
    }

    public DocumentFragment(int originalParagraphIndex) {
        this.originalParagraphIndex = originalParagraphIndex;
        this.paragraphIndex = originalParagraphIndex;
    }

    // Strips leading and trailing whitespace while keeping the spans
    private SpannableStringBuilder trimSpannable(SpannableStringBuilder builder) {
        // Works in place and returns the same builder. Example "  ab ": start ends at 2 and end at
        // 3, so distance is 1. Deleting the first two characters leaves "ab ", then end becomes 2
        // and the tail from 2 is cut, giving "ab". For all-whitespace text, the first delete
        // removes everything.
        final String str = builder.toString();
        int start = 0;
        while ((start < str.length()) && (Character.isWhitespace(str.charAt(start)))) {
            start += 1;
        }
        int end = str.length() - 1;
        while ((end >= 0) && (Character.isWhitespace(str.charAt(end)))) {
            end -= 1;
        }
        int distance = end - start;
        builder = builder.delete(0, start);
        end = distance + 1;
        // In the all-whitespace case distance is negative, so end stays below zero and the second
        // delete is skipped.
        if (end >= 0) {
            builder.delete(end, builder.length());
        }
        return builder;
    }

    public void applyValues(Context context, ReaderSettingsValues values) {
        applyValues(context, values, null);
    }

    /**
     * Applies text size, line spacing, typeface and foreground colour from the settings to each
     * reported text view. It then rebuilds the view's text with the settings typeface and shows it
     * trimmed. The optional callback runs after each view is updated and receives the trimmed
     * builder, because trimSpannable edits that builder in place.
     */
    public void applyValues(final Context context, final ReaderSettingsValues values, final OnTextViewCallback callback) {
        forEachTextView(context, new OnTextViewCallback() {
            public void onTextView(int index, Spanned spanned, ReaderTextView textView) {
                textView.setTextSize(values.getTextSizeSp());
                textView.setLineSpacing(0.0F, values.getLineSpacing());
                // Style 0 is Typeface.NORMAL, so any bold or italic has to come from spans rather
                // than from the view.
                textView.setTypeface(values.getTypeface(), 0);
                textView.setTextColor(values.getDisplayMode().getForegroundColor());
                // Works on a copy, so the fragment's own Spanned is left unchanged.
                final SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
                final Object[] spans = builder.getSpans(0, builder.length(), Object.class);
                for (final Object span : spans) {
                    final int spanStart = builder.getSpanStart(span);
                    final int spanEnd = builder.getSpanEnd(span);
                    final int spanFlags = builder.getSpanFlags(span);
                    if ((span instanceof TypefaceSpan)) {
                        // Adds an ArticleTypefaceSpan with the settings typeface over the same
                        // range and with the same flags as the TypefaceSpan; the original span is
                        // not removed.
                        builder.setSpan(new ArticleTypefaceSpan(values.getTypeface()), spanStart, spanEnd, spanFlags);
                    } else if ((span instanceof URLSpan)) {
                        // These offsets are taken before trimming, so they count any leading
                        // whitespace that the displayed text no longer has.
                        urlSpans.put((URLSpan) span, new int[]{spanStart, spanEnd});
                    }
                }
                textView.setSpanned(trimSpannable(builder));
                if (callback != null) {
                    callback.onTextView(index, builder, textView);
                }
            }
        });
    }

    public void clearSelection(Context context) {
        forEachTextView(context, new OnTextViewCallback() {
            public void onTextView(int index, Spanned spanned, ReaderTextView textView) {
                textView.clearSelection();
            }
        });
    }

    public abstract void forEachMarginView(Context context, OnMarginViewCallback callback);

    /**
     * Every helper in this class depends on this method. A subclass that reports no text views,
     * such as FragmentContainer, gets no settings, spacing or selection changes and contributes no
     * text.
     */
    public abstract void forEachTextView(Context context, OnTextViewCallback callback);

    /**
     * Joins the text of all reported views in the order forEachTextView visits them.
     * TextUtils.concat keeps their spans, and the result is not trimmed. With no text views the
     * result is empty.
     */
    public SpannableStringBuilder getConcatenatedText(Context context) {
        final List spannedList = new ArrayList();
        forEachTextView(context, new OnTextViewCallback() {
            public void onTextView(int index, Spanned spanned, ReaderTextView textView) {
                spannedList.add(spanned);
            }
        });
        final Spanned[] spanneds = (Spanned[]) spannedList.toArray(new Spanned[spannedList.size()]);
        return new SpannableStringBuilder(TextUtils.concat(spanneds));
    }

    public int getOriginalParagraphIndex() {
        return this.originalParagraphIndex;
    }

    public int getParagraphIndex() {
        return this.paragraphIndex;
    }

    public Map<URLSpan, int[]> getUrlSpans() {
        return this.urlSpans;
    }

    public abstract View getView(Context context);

    public void initTextViews(Context context, final Reader reader) {
        forEachTextView(context, new OnTextViewCallback() {
            public void onTextView(int index, Spanned spanned, ReaderTextView textView) {
                textView.init(reader);
            }
        });
    }

    public boolean isByline() {
        return this.byline;
    }

    public boolean isHeading() {
        return this.heading;
    }

    public boolean isReadable() {
        return this.readable;
    }

    public boolean isVignette() {
        return this.vignette;
    }

    public void setParagraphIndex(int paragraphIndex) {
        this.paragraphIndex = paragraphIndex;
    }

    /**
     * Changes only the top and bottom margins and keeps left and right. Views whose layout params
     * do not support margins are left unchanged. The params are set again so the view picks up the
     * new margins.
     */
    public void setParagraphSpacing(Context context, final int topSpacing, final int bottomSpacing) {
        forEachTextView(context, new OnTextViewCallback() {
            public void onTextView(int index, Spanned spanned, ReaderTextView textView) {
                final ViewGroup.LayoutParams params = textView.getLayoutParams();
                if ((params instanceof ViewGroup.MarginLayoutParams)) {
                    final ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
                    marginParams.setMargins(marginParams.leftMargin, topSpacing, marginParams.rightMargin, bottomSpacing);
                    textView.setLayoutParams(params);
                }
            }
        });
    }

    public String tag(String name, String content) {
        return tag(name, content, true);
    }

    /**
     * When enabled, wraps content in an opening and a closing tag, for example tag("b", "text")
     * gives "<b>text</b>". When disabled, the content is returned bare.
     */
    public String tag(String name, String content, boolean enabled) {
        if (enabled) {
            name = "<" + name + ">" + content + "</" + name + ">";
        } else {
            name = content;
        }
        return name;
    }

    /**
     * Text styles, each with a paragraph flag, bold and italic flags and a relative size factor;
     * for example H1 is a bold paragraph style at 2.29.
     */
    public enum Style {
        BOLD(false, true, false, 1.0F),
        ITALIC(false, false, true, 1.0F),
        UNDERLINE(false, false, false, 1.0F),
        BODY(true, false, false, 1.0F),
        H1(true, true, false, 2.29F),
        H2(true, false, false, 1.57F),
        H3(true, true, false, 1.43F),
        H4(true, true, false, 1.36F),
        H5(true, true, false, 1.21F),
        H6(true, true, false, 1.14F);

        private boolean bold;
        private boolean italic;
        private boolean paragraph;
        private float relativeSize;

        /**
         * The arguments come in the order paragraph, bold, italic, size, which differs from the
         * field declarations. For example, H2 is a paragraph style that is neither bold nor
         * italic.
         */
        private Style(boolean paragraph, boolean bold, boolean italic, float relativeSize) {
            this.paragraph = paragraph;
            this.bold = bold;
            this.italic = italic;
            this.relativeSize = relativeSize;
        }

        public float getRelativeSize() {
            return this.relativeSize;
        }

        public boolean isBold() {
            return this.bold;
        }

        public boolean isItalic() {
            return this.italic;
        }

        public boolean isParagraph() {
            return this.paragraph;
        }
    }
}
