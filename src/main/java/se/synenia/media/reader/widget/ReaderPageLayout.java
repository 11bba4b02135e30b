/*
 * Shows one article as a stack of document-fragment views, with a share/replica button bar, short
 * child articles set apart by separator views, and a card list for other child articles. `init`
 * stores the issue, article and reader, builds the views once (guarded by `populated`), then
 * applies the reader settings. Detaching recycles the recyclable fragments, empties both
 * containers and clears the flag, so the next attach rebuilds everything. `doLayout` and
 * `makeLayoutRect` stack `fragment_container` and `child_article_layout` from a shared
 * `LayoutContext` cursor, and `queryLayoutRect` uses that pass to map a fragment view to this
 * layout's coordinates.
 */
package se.synenia.media.reader.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.ArticleReaderActivity;
import se.synenia.media.reader.activity.BaseFragmentActivity;
import se.synenia.media.reader.dialog.ReaderSettingsDialog;
import se.synenia.media.reader.model.Article;
import se.synenia.media.reader.model.Font;
import se.synenia.media.reader.model.FontWeight;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.ReaderSettingsValues;
import se.synenia.media.reader.model.ReadingMode;
import se.synenia.media.reader.model.articlereader.DocumentFragment;
import se.synenia.media.reader.model.articlereader.FragmentContainer;
import se.synenia.media.reader.model.articlereader.FragmentMediaContainer;
import se.synenia.media.reader.model.articlereader.FragmentPart;
import se.synenia.media.reader.model.articlereader.Presentation;
import se.synenia.media.reader.model.articlereader.RecyclableFragment;
import se.synenia.media.reader.reader.Reader;
import se.synenia.media.reader.replica.ReplicaActivity;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.utils.ColorUtils;
import se.synenia.media.reader.utils.DeviceUtils;
import se.synenia.media.reader.utils.ViewUtils;
import se.synenia.media.reader.utils.analytics.Analytics;

public class ReaderPageLayout extends LinearLayout implements Iterable<View> {
	/**
	 * Inflated share/replica bar; null until `addBottomButtons` runs, and replaced by a fresh
	 * inflation on every call, so it refers to the bar added last.
	 */
	private View bottomButtons = null;

	private IssueIdentifier contextIssueIdentifier = null;
	private Issue           issue = null;
	private Article         article = null;
	private Reader          reader = null;
	private Context         context;
	public boolean           ttsEnabled = true;
	/**
	 * Makes `populate` build the fragment views only once per attach; reset in
	 * `onDetachedFromWindow`.
	 */
	private boolean          populated = false;
	/**
	 * Reused by every `makeLayoutRect` call, so a returned rect must be read before the next call
	 * overwrites it.
	 */
	private Rect             rect = new Rect();
	private LayoutContext    layoutContext = new LayoutContext();

	/**
	 * Kept so `applyValues` can tint the separators; cleared whenever the short child articles are
	 * added again.
	 */
	private List<View> separatorViews = new ArrayList<>();


	public ReaderPageLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ReaderPageLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	/**
	 * Appends to the current end of `fragment_container`, so where the bar lands depends on when
	 * this is called.
	 */
	private void addBottomButtons() {
		initializeBottomButtons();

		LinearLayout fragmentContainer = findViewById(R.id.fragment_container);
		fragmentContainer.addView(bottomButtons);
	}

	/**
	 * Numbers each short child article's paragraphs after the previous ones, e.g. a main article
	 * with 12 fragments puts the first child at offset 12, and a 5-fragment child moves the next
	 * to 17.
	 */
	private void addChildArticleFragmentsToContainer(int indexOffset) {
		separatorViews.clear();

		if (issue == null) {
			return;
		}
		if (article == null) {
			return;
		}

		// `false` stops a child article's own `FragmentPart` from inserting another button bar.
		for (Article childArticle: issue.getChildArticles(article.getId(), Article::isShortArticle)) {
			addSeparatorView();
			indexOffset += addFragmentsToContainer(childArticle, false, indexOffset);
		}
	}

	/**
	 * Returns the number of fragments handled, which callers add to the paragraph offset; returns
	 * 0 for a null article.
	 */
	private int addFragmentsToContainer(Article article, boolean hasChildren, int indexOffset) {
		if (article == null) {
			return 0;
		}

		DocumentFragment lastFragment = null;
		boolean isFirstFragment = true;
		List<DocumentFragment> fragments = article.getFragments(issue);
		for(DocumentFragment fragment : fragments) {
			fragment.setParagraphIndex(fragment.getOriginalParagraphIndex() + indexOffset);
			// In the main article, a bar with small bottom padding is inserted before each
			// `FragmentPart`, so the buttons sit above the parts.
			if(fragment instanceof FragmentPart && hasChildren) {
				addBottomButtons();
				bottomButtons.setPadding(0, 0, 0, getContext().getResources().getDimensionPixelSize(R.dimen.reader_bottom_button_padding_small));
			}

			View fragmentView = fragment.getView(context);
			// A cached fragment view may still sit in a previous `fragment_container`, and
			// `addView` refuses a view that still has a parent.
			if (fragmentView.getParent() != null && ((View) fragmentView.getParent()).getId() == R.id.fragment_container) {
				((ViewGroup) fragmentView.getParent()).removeView(fragmentView);
			}
			LinearLayout fragmentContainer = findViewById(R.id.fragment_container);
			fragmentContainer.addView(fragmentView);
			// Runs after the view is in the container.
			fragment.initTextViews(context, reader);

			int verticalSpacing = getResources().getDimensionPixelSize(R.dimen.default_paragraph_spacing);
			// Bylines and later headings get 10dp above and 15dp below. The first fragment gets
			// default spacing on both sides unless it is a container that will not show inline.
			// All others get only bottom spacing.
			if (shouldAddLargeSpacing(fragment, lastFragment, isFirstFragment)) {
				fragment.setParagraphSpacing(context,
						ViewUtils.dpToPx(10),
						ViewUtils.dpToPx(15));

			} else if (lastFragment == null &&
					(!(fragment instanceof FragmentContainer) || shouldDisplayFragmentInline(context, fragment))) {
				fragment.setParagraphSpacing(context, verticalSpacing, verticalSpacing);

			} else {
				fragment.setParagraphSpacing(context, 0, verticalSpacing);
			}
			// Stays true through leading non-heading fragments and turns false after the first
			// heading. For [image, heading, text, heading], only the second heading gets large
			// spacing.
			isFirstFragment = !fragment.isHeading() && isFirstFragment;

			lastFragment = fragment;
		}

		return fragments.size();
	}

	/**
	 * 10dp full-width strip with a 40dp gap below; its colour is set later by `applyValues`.
	 */
	private void addSeparatorView() {
		View separatorView = new View(context);
		int bottomMargin = ViewUtils.dpToPx(40);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(10));
		layoutParams.bottomMargin = bottomMargin;

		separatorView.setLayoutParams(layoutParams);

		separatorViews.add(separatorView);
		LinearLayout fragmentContainer = findViewById(R.id.fragment_container);
		fragmentContainer.addView(separatorView);
	}

	/**
	 * Each `makeLayoutRect` call moves the cursor down, and `heightMod` reaches only the first
	 * child (or is added to the cursor if that child is GONE). The callback gets the resulting
	 * bounds instead of this method laying out views itself.
	 */
	private void doLayout(ChildLayoutCallback callback, int heightMod, int l, int t, int r, int b) {
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int right = r - l - getPaddingRight();

		layoutContext.childTop = top;
		layoutContext.heightMod = heightMod;

		Rect layoutRect = makeLayoutRect(findViewById(R.id.fragment_container), layoutContext, left, right);
		if (layoutRect != null) {
			callback.doLayout(findViewById(R.id.fragment_container),
					layoutRect.left, layoutRect.top, layoutRect.right, layoutRect.bottom);
		}

		layoutRect = makeLayoutRect(findViewById(R.id.child_article_layout), layoutContext, left, right);
		if (layoutRect != null) {
			callback.doLayout(findViewById(R.id.child_article_layout),
					layoutRect.left, layoutRect.top, layoutRect.right, layoutRect.bottom);
		}
	}


	/**
	 * Includes child-article fragments; empty when no article is set.
	 */
	private List<RecyclableFragment> getRecyclableFragments() {
		List<RecyclableFragment> recyclableFragments = new ArrayList<>();

		if (article == null) {
			return recyclableFragments;
		}

		List<DocumentFragment> fragments = article.getFragmentsWithChildArticles(issue);
		for (DocumentFragment fragment : fragments) {
			if (fragment instanceof RecyclableFragment) {
				recyclableFragments.add((RecyclableFragment) fragment);
			}
		}

		return recyclableFragments;
	}

	/**
	 * Centres the text column, e.g. width 1000 with line width 0.5 gives (0.5 × 1000) / 2 = 250 px
	 * on each side.
	 */
	private int getTextViewMargin(ReaderSettingsValues values) {
		return (int) ((1.0f - values.getLineWidth()) * getWidth() / 2.0f);
	}

	/**
	 * Needs `issue` set. The replica button is hidden in replica reading mode or when the issue
	 * has no replica, and the whole bar is gone when neither button can show.
	 */
	private void initializeBottomButtons() {
		Typeface typeface = Font.LATO.getTypeface(context, FontWeight.REGULAR);

		LayoutInflater inflater = LayoutInflater.from(context);
		bottomButtons = inflater.inflate(R.layout.reader_article_bottom_buttons, null);

		Button shareButton = bottomButtons.findViewById(R.id.share_button);
		shareButton.setTypeface(typeface);
		shareButton.setOnClickListener(v -> shareArticle());
		if (!isSharingAllowed()) {
			shareButton.setVisibility(GONE);
		}

		Button replicaButton = bottomButtons.findViewById(R.id.replica_button);
		replicaButton.setTypeface(typeface);
		replicaButton.setOnClickListener(v -> {
			Analytics.sendIssueReplicaOpen(context, issue, article);
			// Opens the replica at the spread that holds this article.
			int replicaSpreadId = issue.getReplicaSpreadIdByArticlId(article.getId());
			ReplicaActivity.startActivity((BaseFragmentActivity)context, contextIssueIdentifier, issue.getIdentifier(), replicaSpreadId);
		});

		boolean isReplicaHidden = (issue.getReadingMode() == ReadingMode.REPLICA ||
				!issue.hasReplica());
		if (isReplicaHidden) {
			replicaButton.setVisibility(GONE);
		}

		// Set bottom buttons visibility.
		if (isSharingAllowed() || !isReplicaHidden) {
			bottomButtons.setVisibility(VISIBLE);
		} else {
			bottomButtons.setVisibility(GONE);
		}
	}

	private boolean isInlineMediaContainer(DocumentFragment fragment) {
		return (fragment instanceof FragmentMediaContainer &&
				((FragmentMediaContainer) fragment).getPresentation() == Presentation.INLINE);
	}

	/**
	 * The cast throws `ClassCastException` unless the context is an `ArticleReaderActivity`.
	 */
	private boolean isSharingAllowed() {
		return ((ArticleReaderActivity) context).isSharingAllowed();
	}

	/**
	 * A GONE child takes no space, but the cursor still moves by `heightMod`. For a visible child,
	 * top = cursor + top margin and height = measured + `heightMod` − bottom margin, with the
	 * right edge capped at left + measured width. E.g. top margin 20, bottom margin 10, height 300
	 * and `heightMod` 50 give top 20 and bottom 360, and the cursor moves to 360.
	 */
	private Rect makeLayoutRect(View child, LayoutContext layoutContext, int left, int right) {
		if (child.getVisibility() == View.GONE) {
			layoutContext.childTop += layoutContext.heightMod;
			layoutContext.heightMod = 0;
			return null;
		}
		int width = child.getMeasuredWidth();
		int height = child.getMeasuredHeight();
		int childLeft = left;
		int childTop = layoutContext.childTop;
		int childRight = right;
		int childHeight = height + layoutContext.heightMod;

		ViewGroup.LayoutParams lp = child.getLayoutParams();
		if (lp instanceof MarginLayoutParams) {
			MarginLayoutParams margins = (MarginLayoutParams) lp;
			childLeft += margins.leftMargin;
			childTop += margins.topMargin;
			childRight -= margins.rightMargin;
			childHeight -= margins.bottomMargin;
		}

		// A negative height moves the top up and collapses the rect
		if (childHeight < 0) {
			childTop += childHeight;
			childHeight = 0;
		}
		int childBottom = childTop + childHeight;
		childRight = Math.min(childLeft + width, childRight);

		rect.set(childLeft, childTop, childRight, childBottom);

		layoutContext.childTop = childBottom;
		layoutContext.heightMod = 0;

		return rect;
	}

	/**
	 * On a later call without a detach in between, only the recyclable fragments are restored
	 * instead of rebuilt.
	 */
	private void populate() {
		if(!populated) {
			populateFragmentContainer();
			populateChildArticleContainer();
			populated = true;
		} else {
			// Restore recycled fragments
			List<RecyclableFragment> recyclableFragments = getRecyclableFragments();
			for(RecyclableFragment fragment : recyclableFragments) {
				fragment.restore();
			}
		}
	}

	/**
	 * Teasers, parts and short articles are left out, since short ones are shown inline in
	 * `fragment_container`. Needs `issue` and `article` set.
	 */
	private void populateChildArticleContainer() {

		List<Article> childArticles = issue.getChildArticles(article.getId(), (Article childArticle) -> (
				"teaser".equals(childArticle.getType()) == false &&
				"part".equals(childArticle.getType()) == false &&
				childArticle.isShortArticle() == false));
		if (childArticles.isEmpty()) {
			findViewById(R.id.child_article_layout).setVisibility(GONE);
		} else {
			findViewById(R.id.child_article_layout).setVisibility(VISIBLE);

			LayoutInflater inflater = LayoutInflater.from(context);
			IssueIdentifier issueIdentifier = issue.getIdentifier();
			((LinearLayout) findViewById(R.id.child_article_container)).removeAllViews();
			for(Article childArticle : childArticles) {
				ReaderChildArticleView childArticleView = (ReaderChildArticleView) inflater.inflate(R.layout.fragment_reader_childarticle_card,
						(ViewGroup) findViewById(R.id.child_article_container),
						false);

				((LinearLayout) findViewById(R.id.child_article_container)).addView(childArticleView);
				childArticleView.init(issueIdentifier, issue, childArticle);
			}
			// The cards follow directly, so the bar needs no bottom padding.
			if(bottomButtons != null) {
				bottomButtons.setPadding(0, 0, 0, 0);
			}
		}
	}

	/**
	 * The bar is appended after the main article only if no `FragmentPart` already placed one;
	 * this also covers a bar detached by `removeAllViews`. Short child articles then follow the
	 * bar.
	 */
	private void populateFragmentContainer() {
		((LinearLayout) findViewById(R.id.fragment_container)).removeAllViews();
		int indexOffset = addFragmentsToContainer(article, true, 0);
		if(bottomButtons == null || bottomButtons.getParent() == null) {
			addBottomButtons();
		}
		addChildArticleFragmentsToContainer(indexOffset);
	}

	private void shareArticle() {
		((ArticleReaderActivity) context).shareArticle(article);
	}

	/**
	 * Never true for the first fragment, since it has no predecessor.
	 */
	private boolean shouldAddLargeSpacing(DocumentFragment fragment, DocumentFragment lastFragment, boolean isFirstFragment) {
		if (lastFragment == null) {
			return false;
		}
		if (fragment.isByline()) {
			return true;
		}
		if (fragment.isHeading()) {
			if (isFirstFragment) {
				return false;
			} else {
				return !(lastFragment.isHeading() || lastFragment.isVignette());
			}
		}
		return false;
	}

	private boolean shouldDisplayFragmentInline(Context context, DocumentFragment fragment) {
		// Small screens never show media inline.
		return !DeviceUtils.deviceHasSmallScreen(context) && isInlineMediaContainer(fragment);
	}

	/**
	 * Skips `setLayoutParams`, and the layout request it triggers, when the margins already match.
	 * The view must use `MarginLayoutParams`.
	 */
	private void updateMargins(View textView, int margin) {
		MarginLayoutParams layoutParams = ((MarginLayoutParams) textView.getLayoutParams());
		if (layoutParams.leftMargin != margin || layoutParams.rightMargin != margin) {
			layoutParams.setMargins(margin, layoutParams.topMargin, margin, layoutParams.bottomMargin);
			textView.setLayoutParams(layoutParams);
		}
	}

	private void updatePartArticlesText(ReaderSettingsValues values) {
		TextView partArticleHeader = findViewById(R.id.part_articles);
		partArticleHeader.setTextColor(values.getDisplayMode().getForegroundColor());
		partArticleHeader.setTypeface(values.getTypeface(), Typeface.NORMAL);
	}


	/**
	 * Needs `article` set and `bottomButtons` inflated, which `populate` ensures. With TTS off,
	 * any fragment selection is cleared.
	 */
	public void applyValues(ReaderSettingsValues values) {
		setBackgroundColor(values.getDisplayMode().getBackgroundColor());
		boolean ttsEnabled = values.isTtsEnabled();
		int margin = getTextViewMargin(values);

		List<DocumentFragment> fragments = article.getFragmentsWithChildArticles(issue);
		for (DocumentFragment fragment : fragments) {
			fragment.applyValues(context, values);

			if (!ttsEnabled) {
				fragment.clearSelection(context);
			}

			fragment.forEachMarginView(context, (index, marginView) -> updateMargins(marginView, margin));
		}

		LinearLayout childArticleContainer = findViewById(R.id.child_article_container);
		for (int i = 0; i < childArticleContainer.getChildCount(); i++) {
			if (childArticleContainer.getChildAt(i) instanceof ReaderChildArticleView) {
				((ReaderChildArticleView) childArticleContainer.getChildAt(i)).applyValues(values);
			}
		}

		updateMargins(bottomButtons, margin);

		// One alpha, computed from the foreground and background colours, tints the card
		// background, the divider and all separators alike.
		float alpha = ColorUtils.calculateGammaCorrectAlpha(values.getDisplayMode().getForegroundColor(),
				values.getDisplayMode().getBackgroundColor(), 0.06, 1.4);
		findViewById(R.id.child_article_layout).setBackgroundColor(
				ColorUtils.setAlpha(values.getDisplayMode().getForegroundColor(), alpha));
		findViewById(R.id.divider).setBackgroundColor(ColorUtils.setAlpha(values.getDisplayMode().getForegroundColor(), alpha));
		for (View separatorView: separatorViews) {
			separatorView.setBackgroundColor(ColorUtils.setAlpha(values.getDisplayMode().getForegroundColor(), alpha));
		}

		updatePartArticlesText(values);
	}

	@Override
	public boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof MarginLayoutParams;
	}

	@Override
	public LinearLayout.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	public LinearLayout.LayoutParams generateLayoutParams(final AttributeSet attrs) {
		return new LayoutParams(context, attrs);
	}

	@Override
	public LinearLayout.LayoutParams generateLayoutParams(final ViewGroup.LayoutParams layoutParams) {
		return new LinearLayout.LayoutParams(layoutParams);
	}

	/**
	 * Fields are set before `populate`, which reads `issue`, `article` and `reader`.
	 */
	public void init(IssueIdentifier issueIdentifier, Issue issue, Article article, Reader reader) {
		this.contextIssueIdentifier = issueIdentifier;
		this.issue = issue;
		this.article = article;
		this.reader = reader;
		populate();
		applyValues(ReaderSettingsDialog.getValues(context));
	}

	public boolean isTtsEnabled() {
		return ttsEnabled;
	}

	/**
	 * @return an iterator over the views of this layout
	 */
	@Override
	public Iterator<View> iterator() {
		return new ChildIterator(this);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Posted to the main thread to run after attach. Skipped while `init` has not been called;
		// restores instead of rebuilds when `init` already populated.
		Dispatch.async.main(() -> {
			if (article != null) {
				populate();
				applyValues(ReaderSettingsDialog.getValues(context));
			}
		});
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Fragments are recycled before their views are removed, and clearing the flag makes the
		// next attach rebuild from scratch.
		List<RecyclableFragment> recyclableFragments = getRecyclableFragments();
		for(RecyclableFragment recyclableFragment : recyclableFragments) {
			recyclableFragment.recycle();
		}
		((LinearLayout) findViewById(R.id.fragment_container)).removeAllViews();
		((LinearLayout) findViewById(R.id.child_article_container)).removeAllViews();
		populated = false;
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		onTouchEvent(ev);
		return false;
	}

	/**
	 * Runs the layout pass only to capture the `fragment_container` bounds (all zero if it is
	 * GONE). The view's bounds are relative to its parent, so the result is in this layout's
	 * coordinates when the view sits directly in `fragment_container`.
	 */
	public Rect queryLayoutRect(View view, int heightMod) {
		Rect rect = new Rect();
		doLayout((View child, int l, int t, int r, int b) -> {
			if (child == findViewById(R.id.fragment_container)) {
				rect.set(l, t, r, b);
			}
		}, heightMod, getLeft(), getTop(), getRight(), getBottom());

		return new Rect(rect.left + view.getLeft(), rect.top + view.getTop(), rect.left + view.getRight(), rect.top + view.getBottom());
	}

	/**
	 * Needs a `ScrollView` with id `text_scroll_view` among this layout's descendants.
	 */
	public void smoothScrollTo(int y) {
		((ScrollView)findViewById(R.id.text_scroll_view)).smoothScrollTo(0, y);
	}


	/**
	 * Vertical cursor shared by successive `makeLayoutRect` calls, with the extra height still to
	 * be given to the next child.
	 */
	public class LayoutContext {
		public int         childTop = 0;
		public int         heightMod = 0;

		private LayoutContext() {}
	}
}
