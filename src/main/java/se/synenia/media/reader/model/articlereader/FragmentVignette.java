/*
 * Renders a vignette paragraph: its HTML text, wrapped in a p tag and parsed once, is shown
 * upper-cased in a text view above an underline coloured with the display mode's foreground
 * colour. getView() inflates and configures the views once, and the settings, spacing and
 * iteration methods all work on those views. getView() must therefore have run before
 * applyValues() or setParagraphSpacing().
 */
package se.synenia.media.reader.model.articlereader;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.dialog.ReaderSettingsDialog;
import se.synenia.media.reader.model.ReaderSettingsValues;
import se.synenia.media.reader.widget.ReaderTextView;

public class FragmentVignette extends DocumentFragment {

    private ViewGroup root;
    private ReaderTextView textView = null;
    private View underlineView = null;
    private View view = null;
    private Spanned spanned;
    private int paragraphIndex;

    public FragmentVignette(String text, int paragraphIndex, ViewGroup root) {
        super(paragraphIndex);
        this.paragraphIndex = paragraphIndex;
        spanned = Html.fromHtml(tag("p", text));
        this.root = root;
        vignette = true;
    }

    @Override
    public View getView(Context context) {
        if (view == null) {
            // With a non-null root, inflate attaches the layout to root and returns root itself,
            // so view is then root and the lookups below search it.
            view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.document_fragment_vignette, root);
            textView = view.findViewById(R.id.text_view);
            textView.setUpperCased(true);
            textView.setSpanned(spanned);
            textView.setParagraphIndex(paragraphIndex);

            underlineView = view.findViewById(R.id.underline);

            ReaderSettingsValues values = ReaderSettingsDialog.getValues(context);
            underlineView.setBackgroundColor(values.getDisplayMode().getForegroundColor());
        }
        return view;
    }

    @Override
    public void applyValues(Context context, ReaderSettingsValues values) {
        super.applyValues(context, values);
        underlineView.setBackgroundColor(values.getDisplayMode().getForegroundColor());
    }

    @Override
    public void setParagraphSpacing(Context context, int top, int bottom) {
        ViewGroup.LayoutParams params = textView.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) params;
            // The top gap goes on the text and the bottom gap on the underline, with the text's
            // bottom margin forced to 0, so the spacing wraps the pair; e.g. top 12 and bottom 8
            // give text margins 12 and 0 and an underline bottom margin of 8.
            p.setMargins(p.leftMargin, top, p.rightMargin, 0);
            textView.setLayoutParams(params);
        }
        params = underlineView.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) params;
            p.setMargins(p.leftMargin, p.topMargin, p.rightMargin, bottom);
            underlineView.setLayoutParams(params);
        }
    }

    @Override
    public void forEachTextView(Context context, OnTextViewCallback callback) {
        // Builds the views if needed; a vignette has a single text view, at index 0.
        getView(context);
        callback.onTextView(0, spanned, textView);
    }

    @Override
    public void forEachMarginView(Context context, OnMarginViewCallback callback) {
        getView(context);
        // Index 0 is the text, index 1 the underline.
        callback.onView(0, textView);
        callback.onView(1, underlineView);
    }

    @Override
    public String toString() {
        // E.g. "[3] " followed by the concatenated text, read with the application context.
        return "[" + paragraphIndex + "] " + this.getConcatenatedText(SyneniaReaderApplication.getContext()).toString();
    }

}
