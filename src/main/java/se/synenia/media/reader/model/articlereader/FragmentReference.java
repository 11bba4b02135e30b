/*
 * Base for fragments that only point at outside content through a reference string, together with
 * their issue and article. They clear the inherited readable flag and report no margin or text
 * views, so per-view passes over a document do nothing for them.
 */
package se.synenia.media.reader.model.articlereader;

import android.content.Context;

import se.synenia.media.reader.model.Article;
import se.synenia.media.reader.model.Issue;

public abstract class FragmentReference extends DocumentFragment implements RecyclableFragment {

	public String reference;

	public Issue issue;
	public Article article;

	public FragmentReference(Issue anIssue, Article anArticle, String newReference, int fromParagraph) {
		super(fromParagraph);
		readable = false;
		issue = anIssue;
		article = anArticle;
		reference = newReference;
	}

	@Override
	public void forEachMarginView(Context context, OnMarginViewCallback callback) {
		// Usually just a wrapper, doesn't do any rendering.
	}

	@Override
	public void forEachTextView(Context context, OnTextViewCallback callback) {
		// Usually just a wrapper, doesn't do any rendering.
	}

	public String getReference() {
		return reference;
	}
}
