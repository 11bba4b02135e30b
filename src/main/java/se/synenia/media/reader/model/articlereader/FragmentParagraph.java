/*
 * Turns one paragraph's HTML into styled text. The constructor wraps the raw HTML in a tag chosen
 * by ParagraphType, parses it with Html.fromHtml, replaces each relative-size span with the scale
 * for that heading level, and sets the inherited heading flag. getView lazily makes one
 * ReaderTextView, and both the margin and text callbacks use it. getView sets no text itself; the
 * spanned text is handed out next to the view in forEachTextView.
 */
package se.synenia.media.reader.model.articlereader;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import se.synenia.media.reader.widget.ReaderTextView;

public class FragmentParagraph extends DocumentFragment {
	private ReaderTextView textView = null;
	private Spanned spanned;
	private String htmlText;
	private ParagraphType type;
	private int paragraphIndex;
	/**
	 * Scale per heading level. It is filled in the constructor before updateSize reads it, so
	 * those puts must stay ahead of the parsing step.
	 */
	private Map<ParagraphType, Float> headerSize = new HashMap<>();

	public FragmentParagraph(ParagraphType paragraphType, String htmlText, int paragraphIndex) {
		super(paragraphIndex);

		headerSize.put(ParagraphType.HEADING1, 2.0f);
		headerSize.put(ParagraphType.HEADING2, 1.4f);
		headerSize.put(ParagraphType.HEADING3, 1.3f);
		headerSize.put(ParagraphType.HEADING4, 1.2f);
		headerSize.put(ParagraphType.HEADING5, 1.1f);
		headerSize.put(ParagraphType.HEADING6, 1.0f);

		this.paragraphIndex = paragraphIndex;
		this.htmlText = htmlText;
		this.type = paragraphType;
		// Parses once at construction; type, htmlText and headerSize must already be set, because
		// getHtml and updateSize read them.
		SpannableString spannedString = new SpannableString(Html.fromHtml(getHtml()));
		updateSize(spannedString, paragraphType);
		this.spanned = spannedString;


		heading =   paragraphType == ParagraphType.HEADING1 ||
				paragraphType == ParagraphType.HEADING2 ||
				paragraphType == ParagraphType.HEADING3 ||
				paragraphType == ParagraphType.HEADING4 ||
				paragraphType == ParagraphType.HEADING5 ||
				paragraphType == ParagraphType.HEADING6;
	}

	/**
	 * Wraps the stored HTML by type. Headings collapse each whitespace run to one space, so "Big\n
	 * News" becomes "Big News" inside an h1 tag. VIGNETTE upper-cases the string, and LEAD nests a
	 * strong tag inside a paragraph. Types without a case give an empty string and so empty text.
	 */
	private String getHtml() {
		switch (type) {
			case HEADING1:
				return tag("h1", htmlText.replaceAll("\\s+", " "));
			case HEADING2:
				return tag("h2", htmlText.replaceAll("\\s+", " "));
			case HEADING3:
				return tag("h3", htmlText.replaceAll("\\s+", " "));
			case HEADING4:
				return tag("h4", htmlText.replaceAll("\\s+", " "));
			case HEADING5:
				return tag("h5", htmlText.replaceAll("\\s+", " "));
			case HEADING6:
				return tag("h6", htmlText.replaceAll("\\s+", " "));
			case VIGNETTE:
				return tag("p", htmlText.toUpperCase());
			case BODY:
				return tag("p", htmlText);
			case BYLINE:
				return tag("b", htmlText);
			case LEAD:
				return tag("p", tag("strong", htmlText));
			case QUOTE:
				return tag("p", htmlText);
			default:
				return "";
		}
	}

	/**
	 * Affects only types in headerSize. Each RelativeSizeSpan that fromHtml produced is removed
	 * and replaced over the same range by one with the mapped scale, so a HEADING2 is drawn at 1.4
	 * times the base size. Other types keep their spans unchanged.
	 */
	private void updateSize(SpannableString spannedString, ParagraphType paragraphType) {
		Float size = headerSize.get(paragraphType);
		if (size != null) {
			int length = spannedString.length();

			RelativeSizeSpan[] relativeSizeSpans = spannedString.getSpans(0, length, RelativeSizeSpan.class);
			for (RelativeSizeSpan sizeSpan : relativeSizeSpans) {
				int start = spannedString.getSpanStart(sizeSpan);
				int end = spannedString.getSpanEnd(sizeSpan);
				spannedString.removeSpan(sizeSpan);
				// SPAN_EXCLUSIVE_INCLUSIVE makes text inserted at the end of the range take the
				// heading size, while text inserted at the start does not.
				spannedString.setSpan(new RelativeSizeSpan(size), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}
		}
	}

	@Override
	public void forEachMarginView(Context context, OnMarginViewCallback callback) {
		callback.onView(0, getView(context));
	}

	@Override
	public void forEachTextView(Context context, OnTextViewCallback callback) {
		callback.onTextView(0, spanned, (ReaderTextView) getView(context));
	}

	public Spanned getText() {
		return spanned;
	}

	public ParagraphType getType() {
		return type;
	}

	@Override
	public View getView(Context context) {
		if (textView == null) {
			textView = new ReaderTextView(context);
			textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			textView.setParagraphIndex(paragraphIndex);
		}

		return textView;
	}

	@Override
	public String toString() {
		// Prints the index and the plain text, for example "[3] Some text".
		return "[" + paragraphIndex + "] " + spanned.toString();
	}

}
