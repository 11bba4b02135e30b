package se.synenia.media.reader.model.articlereader;

import android.text.Spanned;

import se.synenia.media.reader.widget.ReaderTextView;

/**
 * Receives each text view of a document fragment together with the text it shows; index is the
 * position of the text view within its fragment.
 */
public interface OnTextViewCallback {
    /**
     * Called once per text view, with text being what that view shows.
     */
    void onTextView(int index, Spanned text, ReaderTextView textView);
}
