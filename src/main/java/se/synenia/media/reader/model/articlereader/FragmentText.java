/*
 * Holds one text block typed by a string. The constructor maps the string to Type, parses the HTML
 * once and flags headlines as headings. getView lazily makes one ReaderTextView already holding
 * the parsed text, and both the margin and text callbacks receive that same view. getHtml wraps
 * headlines in an h1 tag with whitespace collapsed and returns other types' HTML unchanged.
 */
package se.synenia.media.reader.model.articlereader;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;

import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.widget.ReaderTextView;

public class FragmentText extends DocumentFragment {
	private Type type;
	private Spanned spanned;
	private String htmlText;
	private ReaderTextView textView = null;
	private int paragraphIndex;

	public FragmentText(String typeString, String htmlText, int index) {
		super(index);
		type = Type.toType(typeString);
		spanned = Html.fromHtml(htmlText);
		paragraphIndex = index;
		this.htmlText = htmlText;

		// Only HEADLINE counts as a heading; LEAD and the other types do not.
		heading = type == Type.HEADLINE;
	}

	@Override
	public void forEachMarginView(Context context, OnMarginViewCallback callback) {
		getView(context); // Make sure cached view is created.
		callback.onView(0x0, textView);
	}

	@Override
	public void forEachTextView(Context context, OnTextViewCallback callback) {
		getView(context); // Make sure cached view is created.
		callback.onTextView(0x0, spanned, textView);
	}

	/**
	 * For a headline, "Big\n  News" becomes "Big News" inside an h1 tag; every other type returns
	 * the stored HTML as given.
	 */
	public String getHtml() {
		if (type == Type.HEADLINE) {
			return tag("h1", htmlText.replaceAll("\\s+", " "));
		}
		return htmlText;
	}

	public Type getType() {
		return type;
	}

	@Override
	public View getView(Context context) {
		if (textView == null) {
			textView = new ReaderTextView(context);
			textView.setText(spanned);
			textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			textView.setParagraphIndex(paragraphIndex);
		}

		return textView;
	}

	@Override
	public String toString() {
		return "[" + paragraphIndex + "] "
				+ getConcatenatedText(SyneniaReaderApplication.getContext()).toString();
	}

	public enum Type {
		INVALID,
		HEADLINE,
		LEAD,
		BODY,
		CAPTION,
		PARAGRAPH;

		/**
		 * Matches the exact lowercase string, so "Headline" or any unknown value gives INVALID. A
		 * null string throws NullPointerException, as a switch on a String does.
		 */
		public static Type toType(String typeString) {
			switch (typeString) {
				case "headline":
					return HEADLINE;
				case "lead":
					return LEAD;
				case "body":
					return BODY;
				case "caption":
					return CAPTION;
				case "paragraph":
					return PARAGRAPH;
				default:
					return INVALID;
			}

		}
	}
}
