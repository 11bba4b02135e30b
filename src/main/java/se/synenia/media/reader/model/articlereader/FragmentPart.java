/*
 * Builds a part divider: it inflates a layout holding a divider line and a text container. The
 * container gets one ReaderTextView with the concatenated text of the fragments that
 * Article.getFragments returns for the issue, or no text view when that text is empty. ssbList
 * mirrors the container's text views, so forEachTextView can pair each child with its text by
 * position. applyValues styles those text views through the callback and tints the divider line
 * from the display mode.
 */
package se.synenia.media.reader.model.articlereader;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.model.Article;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.ReaderSettingsValues;
import se.synenia.media.reader.utils.ColorUtils;
import se.synenia.media.reader.widget.ReaderTextView;

public class FragmentPart extends DocumentFragment {

    private View view = null;
    /**
     * Kept index-aligned with the children of the text container; getView clears it before adding,
     * so it holds at most one entry.
     */
    private List<SpannableStringBuilder> ssbList = new ArrayList<>();
    private int paragraphIndex;
    private Issue issue;
    private Article article;

    public FragmentPart(Issue anIssue, Article anArticle, int fromParagraph) {
        super(fromParagraph);
        article = anArticle;
        issue = anIssue;
        paragraphIndex = fromParagraph;
    }

    private List<DocumentFragment> getFragments() {
        return article.getFragments(issue);
    }

    /**
     * Appends each fragment's concatenated text in order. It returns null rather than an empty
     * builder when the total length is zero, which tells getView to add no text view.
     */
    private SpannableStringBuilder getText(List<DocumentFragment> fragments, Context context) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        for (DocumentFragment fragment : fragments) {
            ssb.append(fragment.getConcatenatedText(context));
        }

        if (ssb.length() == 0) {
            ssb = null;
        }

        return ssb;
    }

    @Override
    public void applyValues(final Context context, final ReaderSettingsValues values) {
        // For each text view, sets a bottom margin of half its line height (a 40 px line gives 20
        // px) and a line spacing multiplier from the settings with no extra spacing.
        super.applyValues(context, values, new OnTextViewCallback() {
            @Override
            public void onTextView(int textViewIndex, Spanned readTextSpanned, ReaderTextView readerTextView) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) readerTextView
                        .getLayoutParams();
                params.setMargins(0, 0, 0, readerTextView.getLineHeight() / 2);
                readerTextView.setLayoutParams(params);
                readerTextView.setLineSpacing(0.0f, values.getLineSpacing());
            }
        });
        // The divider color is the foreground color at an alpha that ColorUtils derives from the
        // foreground and background colors. The lookup uses view, so the layout must already be
        // inflated by getView or a forEach method.
        float alpha = ColorUtils.calculateGammaCorrectAlpha(
                values.getDisplayMode().getForegroundColor(),
                values.getDisplayMode().getBackgroundColor(),
                0.135, 1.4d);
        view.findViewById(R.id.line)
                .setBackgroundColor(ColorUtils.setAlpha(
                        values.getDisplayMode().getForegroundColor(),
                        alpha));
    }

    /**
     * Creates the view on demand and reports the whole inflated layout at index 0.
     */
    @Override
    public void forEachMarginView(Context context, OnMarginViewCallback callback) {
        if (view == null) {
            getView(context);
        }

        callback.onView(0, view);
    }

    @Override
    public void forEachTextView(Context context, OnTextViewCallback callback) {
        if (view == null) {
            getView(context);
        }
        LinearLayout container = view.findViewById(R.id.text_container);
        Iterator<SpannableStringBuilder> i = ssbList.iterator();
        // Walks the container's children. When there are more children than stored texts, the
        // extra views get null text.
        for (int viewIdx = 0; viewIdx < container.getChildCount(); viewIdx++) {
            ReaderTextView textView = (ReaderTextView) container.getChildAt(viewIdx);
            callback.onTextView(viewIdx, i.hasNext() ? i.next() : null, textView);
        }
    }

    @Override
    public View getView(Context context) {
        if (view == null) {
            // Built once; the text is read from the article's fragments only at this point, so
            // later changes to them don't reach an existing view.
            view = LayoutInflater.from(context).inflate(R.layout.document_fragment_part, null);
            SpannableStringBuilder ssb = getText(getFragments(), context);
            LinearLayout container = view.findViewById(R.id.text_container);
            ssbList.clear();
            if (ssb != null) {
                ReaderTextView textView = new ReaderTextView(context);
                textView.setText(ssb, TextView.BufferType.SPANNABLE);
                textView.setParagraphIndex(paragraphIndex);
                container.addView(textView);
                ssbList.add(ssb);
            }
            // only divider, let textviews take touch events
            view.setClickable(false);
        }

        return view;
    }

    @Override
    public String toString() {
        // Uses the application context, because toString has no context of its own.
        return getConcatenatedText(SyneniaReaderApplication.getContext()).toString();
    }
}
