package se.synenia.media.reader.reader;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.TextView;

/**
 * Marks the sentence being read with the text view's highlight colour. Only one sentence is marked
 * at a time. Subclasses say when marking is enabled and may follow the selection, for example by
 * scrolling to it.
 */
public abstract class TextSelectCallback implements Reader.TextSelectCallback {
    private TextView selectedTextView = null;
    private BackgroundColorSpan selectionSpan = null;

    public abstract boolean isEnabled();

    /**
     * Moves the mark to the sentence of start. When disabled, the old mark is only removed.
     */
    @Override
    public void select(CharacterPointer start) {
        // The old mark is removed first, even when marking is disabled or the new range is
        // unusable.
        clear();

        if (!isEnabled()) {
            return;
        }

        TextView textView = Document.textViewOf(start).textView();
        Range range = Document.sentenceOf(start).range();
        // Empty ranges and ranges past the current text are skipped, since setSpan would throw for
        // them.
        if (textView == null || range.length() <= 0 || range.end > textView.getText().length()) {
            return;
        }

        // The text is made spannable once, so later marks are set on the text view's own text.
        if (!(textView.getText() instanceof Spannable)) {
            textView.setText(new SpannableString(textView.getText()), TextView.BufferType.SPANNABLE);
        }
        Spannable text = (Spannable) textView.getText();

        selectionSpan = new BackgroundColorSpan(textView.getHighlightColor());
        text.setSpan(selectionSpan, range.start, range.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        selectedTextView = textView;
    }

    @Override
    public void clear() {
        // The span is removed from whatever text the view holds now. If that text was replaced
        // meanwhile, removeSpan finds nothing and does nothing.
        if (selectedTextView != null) {
            CharSequence text = selectedTextView.getText();
            if (text instanceof Spannable) {
                ((Spannable) text).removeSpan(selectionSpan);
            }
        }
        selectedTextView = null;
        selectionSpan = null;
    }
}
