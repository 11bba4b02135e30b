/*
 * Builds a fragment around one ReaderTextView with empty text. The view is created in the
 * constructor, reported at index 0 to both iteration methods and returned from getView, so every
 * inherited helper acts on that single view.
 */
package se.synenia.media.reader.model.articlereader;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.View;

import se.synenia.media.reader.widget.ReaderTextView;

public class DummyFragment extends DocumentFragment {
    private SpannableStringBuilder spannable = new SpannableStringBuilder("");
    private ReaderTextView textView;

    public DummyFragment(Context context) {
        this.textView = new ReaderTextView(context);
    }

    public void forEachMarginView(Context context, OnMarginViewCallback callback) {
        callback.onView(0, this.textView);
    }

    public void forEachTextView(Context context, OnTextViewCallback callback) {
        callback.onTextView(0, this.spannable, this.textView);
    }

    public View getView(Context context) {
        return this.textView;
    }
}
