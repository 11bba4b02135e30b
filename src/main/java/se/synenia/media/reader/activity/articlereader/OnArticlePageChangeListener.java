/*
 * Reacts to page changes in the reader. Article pages are reported to analytics, and then the
 * section info, dot indicator, fragment visibility hint and article list are all moved to the new
 * position. Scroll events are ignored.
 */
package se.synenia.media.reader.activity.articlereader;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import se.synenia.media.reader.activity.ArticleReaderActivity;
import se.synenia.media.reader.adapter.ReaderPagerAdapter;
import se.synenia.media.reader.model.PageInfo;
import se.synenia.media.reader.utils.analytics.Analytics;

public class OnArticlePageChangeListener implements ViewPager.OnPageChangeListener {
  private ListView articleList = null;
  private ViewPager viewPager = null;

  private ArticleReaderActivity articleReaderActivity;

  public OnArticlePageChangeListener(ArticleReaderActivity articleReaderActivity, ListView articleList, ViewPager
      viewPager) {
    this.articleList = articleList;
    this.viewPager = viewPager;
    this.articleReaderActivity = articleReaderActivity;
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }

  @Override
  public void onPageSelected(int position) {
    ReaderPagerAdapter adapter = (ReaderPagerAdapter) viewPager.getAdapter();
    Context context = viewPager.getContext();

    if (adapter != null) {
      // Looks up the pager's current item rather than the position argument; pages that are not
      // articles, and null page info, send no analytics.
      PageInfo pageInfo = adapter.getPage(viewPager.getCurrentItem());
      if (pageInfo != null && pageInfo.getPage().isArticle()) {
        Analytics.sendIssueReadArticle(
            context,
            articleReaderActivity.getIssue(),
            pageInfo.getPage().getArticle()
        );

        Analytics.sendArticleOpen(context, articleReaderActivity.getIssue(), pageInfo.getPage().getArticle());
      }
    }
    articleReaderActivity.updateSectionInfo(position);

    articleReaderActivity.dotIndicator.setCurrentDot(position, true);
    if (adapter != null) {
      // The visibility hint is set inside the callback that the adapter invokes with the fragment
      // at this position.
      adapter.getFragment(position, (posision, fragment) -> fragment.setUserVisibleHint(true));
    }
    View currentArticleListItem = articleReaderActivity.getCurrentArticleListItemView();
    // Scrolls the list only when it exists and the activity reports a current list item view.
    if (articleList != null && currentArticleListItem != null) {
      articleList.smoothScrollToPosition(viewPager.getCurrentItem());
    }
  }
}
