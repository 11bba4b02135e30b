package se.synenia.media.reader.activity;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import se.synenia.media.reader.adapter.FragmentPager;
import se.synenia.media.reader.fragment.BaseFragment;
import se.synenia.media.reader.fragment.ReaderPageFragment;
import se.synenia.media.reader.model.Article;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.Page;
import se.synenia.media.reader.model.PageInfo;
import se.synenia.media.reader.reader.Reader;

/**
 * Pager adapter with at most one page: a single article, such as a child article opened from its
 * card. It is empty until setArticle is called.
 */
public class SingleFragmentAdapter extends FragmentStatePagerAdapter implements FragmentPager {

    /**
     * The article is not a page of the reader's pager, so it gets a page position of its own that
     * no pager page has. Its ReaderPageFragment then keeps state apart from the pager's pages.
     */
    private static final int SINGLE_ARTICLE_POSITION = -1;

    private IssueIdentifier contextIssueIdentifier = null;
    private Issue issue = null;
    private Article article = null;
    private Reader reader = null;
    private ArticleReaderActivity activity = null;
    private BaseFragment fragment = null;

    public SingleFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        // The count is 0 until setArticle is called, so the pager never asks getItem while there
        // is no article.
        return article == null ? 0 : 1;
    }

    @Override
    public BaseFragment getFragment(int position) {
        // Null until getItem has made the page, and again after setArticle clears it.
        return position == 0 ? fragment : null;
    }

    @Override
    public BaseFragment getItem(int position) {
        // The page is built from the single article at SINGLE_ARTICLE_POSITION, not at a position
        // in the issue.
        PageInfo pageInfo = new PageInfo(new Page(issue, null, article), SINGLE_ARTICLE_POSITION);
        fragment = ReaderPageFragment.newInstance(contextIssueIdentifier, issue, pageInfo, article, reader, activity);
        return fragment;
    }

    public void setArticle(IssueIdentifier contextIssueIdentifier, Issue issue, Article article, Reader reader,
                           ArticleReaderActivity activity) {
        this.contextIssueIdentifier = contextIssueIdentifier;
        this.issue = issue;
        this.article = article;
        this.reader = reader;
        this.activity = activity;
        // Cleared so that getFragment does not hand out the previous article's page.
        this.fragment = null;
        // Going from a count of 0 to 1 makes the pager create the page through getItem.
        notifyDataSetChanged();
    }
}
