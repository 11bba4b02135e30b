/*
 * Renders a pull quote: it inflates a layout with a vector quotation mark and a text view, and
 * sizes the mark from the text size. The mark is 1.2 times the text size tall, that height times
 * the canvas aspect ratio wide, and its right margin is 0.7 of that width. getView does the first
 * sizing; applyValues repeats it after the settings change the text size, then sets color, line
 * spacing and an italic typeface.
 */
package se.synenia.media.reader.model.articlereader;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.avg.AvgImageView;
import se.synenia.media.reader.model.ReaderSettingsValues;
import se.synenia.media.reader.widget.ReaderTextView;

public class FragmentQuote extends DocumentFragment {

	private static final float QMARK_SIZE_SCALE = 1.2f;
	private ReaderTextView textView = null;
	private Spanned spanned;
	private int paragraphIndex;
	private View view = null;
	private AvgImageView quotationMark = null;
	private ViewGroup root;
	/**
	 * Width-to-height ratio of the mark's image canvas; it is 1.0 until getView reads the real
	 * image.
	 */
	private float quoteAspect = 1.0f;

	/**
	 * root is passed to inflate. With a non-null root, inflate attaches the layout to it and
	 * returns root itself, so root must be null or a RelativeLayout for the cast in getView to
	 * hold.
	 */
	public FragmentQuote(String html, int index, ViewGroup root) {
		super(index);
		this.root = root;
		spanned = Html.fromHtml(html);
		paragraphIndex = index;
	}

	@Override
	public void applyValues(Context context, ReaderSettingsValues values) {
		getView(context); // Make sure there's views to work with.

		// setTextSize takes sp, while getTextSize below returns pixels, so the mark is sized from
		// the new size in pixels.
		textView.setTextSize(values.getTextSizeSp());

		ViewGroup.MarginLayoutParams params =
				(ViewGroup.MarginLayoutParams) quotationMark.getLayoutParams();
		// With a text size of 40 px, size is 48. An aspect of 0.8 gives a width of 38 (38.4
		// truncated), a height of 48 and a right margin of 26 (26.88 truncated).
		final float size = textView.getTextSize() * QMARK_SIZE_SCALE;
		params.width = (int) (quoteAspect * size);
		params.height = (int) size;
		final float padAspect = 0.7f;
		params.rightMargin = (int) (quoteAspect * size * padAspect);
		quotationMark.setLayoutParams(params);
		view.requestLayout(); // Since the mark size changed, so must the layout. (Needed some
		// combination of sizes.)

		textView.setLineSpacing(0.0f, values.getLineSpacing());
		textView.setTextColor(values.getDisplayMode().getForegroundColor());
		quotationMark.setColor(values.getDisplayMode().getForegroundColor());
		// Keeps the settings' typeface family but forces the italic style.
		textView.setTypeface(values.getTypeface(), Typeface.ITALIC);
	}

	@Override
	public void forEachMarginView(Context context, OnMarginViewCallback callback) {
		getView(context); // Make sure cached view is created.
		callback.onView(0, view);
	}

	@Override
	public void forEachTextView(Context context, OnTextViewCallback callback) {
		getView(context); // Make sure cached view is created.
		callback.onTextView(0, spanned, textView);
	}

	@Override
	public View getView(Context context) {
		if (view == null) {
			// Set up the main frame.
			view = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.document_fragment_quote, root);

			quotationMark = view.findViewById(R.id.quotation_mark);
			// Must run before the sizing below, which scales the width by this ratio.
			quoteAspect = quotationMark.getAvgImage().getCanvasWidth()
					/ quotationMark.getAvgImage().getCanvasHeight();

			textView = view.findViewById(R.id.text_view);
			textView.setText(spanned);
			textView.setParagraphIndex(paragraphIndex);

			ViewGroup.MarginLayoutParams params =
					(ViewGroup.MarginLayoutParams) quotationMark.getLayoutParams();
			final float size = textView.getTextSize() * QMARK_SIZE_SCALE;
			params.width = (int) (quoteAspect * size);
			params.height = (int) size;
			final float padAspect = 0.7f;
			params.rightMargin = (int) (quoteAspect * size * padAspect);
			quotationMark.setLayoutParams(params);
			view.requestLayout(); // Since the mark size changed, so must the layout.
		}

		return view;
	}

	@Override
	public String toString() {
		return "[" + paragraphIndex + "] "
				+ getConcatenatedText(SyneniaReaderApplication.getContext()).toString();
	}
}
