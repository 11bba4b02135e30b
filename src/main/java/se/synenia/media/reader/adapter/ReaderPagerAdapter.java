/*
 * Supplies a FragmentStatePagerAdapter with one fragment per page of an issue, choosing the page
 * list by the issue's reading mode and building an article, document-page or section fragment for
 * each page. The constructor builds the page list and the id-to-position lookups once. After that,
 * getItem creates fragments on demand and records them by position. It also starts a background
 * download of the page's missing media and hands the fragment to any pending FragmentPromise for
 * that position. destroyItem forgets the fragment, so lookups by position only see live fragments.
 */
package se.synenia.media.reader.adapter;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.activity.ArticleReaderActivity;
import se.synenia.media.reader.fragment.ArticleFragment;
import se.synenia.media.reader.fragment.BaseFragment;
import se.synenia.media.reader.fragment.ReaderPageFragment;
import se.synenia.media.reader.fragment.SectionFragment;
import se.synenia.media.reader.job.DownloadArticleMediaJob;
import se.synenia.media.reader.model.Article;
import se.synenia.media.reader.model.ArticleInfo;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.Media;
import se.synenia.media.reader.model.MediaInfo;
import se.synenia.media.reader.model.Page;
import se.synenia.media.reader.model.PageInfo;
import se.synenia.media.reader.model.ReadingMode;
import se.synenia.media.reader.reader.Reader;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.utils.StorageUtils;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class ReaderPagerAdapter extends FragmentStatePagerAdapter implements
        FragmentPager {

    private static final String TAG = "ReaderPagerAdapter";

    private Context context;
    private Reader reader;
    private Issue issue;
    private IssueIdentifier contextIssueIdentifier;
    /**
     * Pages in pager order; an index in this list is the pager position used by getCount and
     * getItem.
     */
    private List<PageInfo> pages = new ArrayList<>();
    /**
     * Maps a page id to its pager position; filled alongside pages by the init methods.
     */
    private SparseIntArray articlePositions = new SparseIntArray();
    /**
     * Index i holds the id of the page at pager position i, so it reads the same order as pages.
     */
    private List<Integer> articleIds = new ArrayList<>();
    /**
     * Fragments created by getItem and not yet destroyed, keyed by position; a missing key means
     * the pager holds no live fragment there.
     */
    private SparseArray<BaseFragment> fragments = new SparseArray<>();
    /**
     * At most one pending request: the position and the callback waiting for getItem to create
     * that fragment. A later request replaces an earlier one.
     */
    private int promisedPosition = 0;
    private FragmentPromise promise = null;
    /**
     * Checksums of media already queued by this adapter. Entries are only ever added, so each
     * checksum is queued at most once per adapter.
     */
    private List<String> isDownloading = new ArrayList<>();

    public ReaderPagerAdapter(Context context, FragmentManager fm, IssueIdentifier contextIssueIdentifier, Issue issue, Reader reader) {
        super(fm);

        this.context = context;
        this.reader = reader;
        this.contextIssueIdentifier = contextIssueIdentifier;
        this.issue = issue;

        // The page list and lookups are built here, once, from the issue given to the constructor.
        initPages();
    }

    /**
     * Sharing is offered only for article pages, and only when the hosting context is an
     * ArticleReaderActivity that allows it; section pages and other contexts get false.
     */
    private boolean canSharePage(Page page) {
        if (page.isArticle() && context instanceof ArticleReaderActivity) {
            ArticleReaderActivity articleReaderActivity = (ArticleReaderActivity) context;
            return articleReaderActivity.isSharingAllowed();
        } else {
            return false;
        }
    }

    /**
     * Gathers every media item of the page that is neither queued nor stored for this issue: for
     * an article, its own media plus that of all its child articles (the predicate accepts every
     * child); for a section, the section's media. pageId is the article id as text or the section
     * name. The job runs on a background thread with empty callbacks, so results are not reported
     * back here.
     */
    private void downloadMedia(Page page) {
        IssueIdentifier issueIdentifier = issue.getIdentifier();

        List<MediaInfo> mediaToDownload = new ArrayList<>();
        String pageId;
        // Media to download for an article page
        if (page.isArticle()) {
            pageId = String.valueOf(page.getArticle().getId());

            // Media for parent article
            for (Media media : page.getArticle().getMedia()) {
                // The checksum is recorded before the job runs, so another getItem for the same
                // page during the download does not queue it twice.
                if (!isDownloading.contains(media.getChecksum()) && !StorageUtils.mediaExists(issueIdentifier, media.getChecksum())) {
                    isDownloading.add(media.getChecksum());
                    mediaToDownload.add(new MediaInfo(media));
                }
            }
            // Media for child articles
            for (Article articleToDownloadMediaFrom : page.getIssue().getChildArticles(page.getArticle().getId(), article -> true)) {
                for (Media media : articleToDownloadMediaFrom.getMedia()) {
                    if (!isDownloading.contains(media.getChecksum()) && !StorageUtils.mediaExists(issueIdentifier, media.getChecksum())) {
                        isDownloading.add(media.getChecksum());
                        mediaToDownload.add(new MediaInfo(media));
                    }
                }
            }
        } else {
            // Media to download for a section page
            pageId = page.getSection().getName();
            for (Media media : page.getSection().getMedia()) {
                if (!isDownloading.contains(media.getChecksum()) && !StorageUtils.mediaExists(issueIdentifier, media.getChecksum())) {
                    isDownloading.add(media.getChecksum());
                    mediaToDownload.add(new MediaInfo(media));
                }
            }
        }

        // The job is dispatched even when nothing is missing, in which case it gets an empty list.
        Dispatch.async.bg(() -> {
            DownloadArticleMediaJob job = new DownloadArticleMediaJob(issue.getIdentifier(), pageId, mediaToDownload, false) {
                @Override public void onMediaFetched(Media media, boolean ok) { }
                @Override public void onDone() { }
                @Override public void onFailed(Throwable e) { }
            };
            // onRun is called directly inside the background task rather than through a job queue.
            job.onRun();
        });
    }

    private void initPages() {
        // Replica issues take issue.getPages(false) and every other reading mode takes
        // getPages(true); Issue decides what the flag selects.
        if (issue.getReadingMode() == ReadingMode.REPLICA) {
            initReplicaPages();
        } else {
            initHtmlPages();
        }
    }

    private void initHtmlPages() {
        pages.clear();
        articlePositions.clear();

        List<PageInfo> pages = issue.getPages(true);
        // An issue with no pages leaves the adapter empty, so getCount returns 0.
        if (pages.isEmpty()) {
            return;
        }
        this.pages.addAll(pages);

        int j = 0;
        // Example: pages with ids 17, 42 and 9 give articlePositions 17 to 0, 42 to 1, 9 to 2 and
        // articleIds [17, 42, 9]. A repeated id keeps its last position in articlePositions.
        for (PageInfo p : this.pages) {
            articlePositions.put(p.getPage().getId(), j);
            articleIds.add(p.getPage().getId());
            j++;
        }
    }

    private void initReplicaPages() {
        pages.clear();
        articlePositions.clear();

        List<PageInfo> pages = issue.getPages(false);

        if (pages.isEmpty()) {
            return;
        }
        this.pages.addAll(pages);

        int j = 0;
        for (PageInfo p : this.pages) {
            articlePositions.put(p.getPage().getId(), j);
            articleIds.add(p.getPage().getId());
            j++;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);

        // Keeps fragments in step with the pager, so getFragment returns null for positions whose
        // fragment was destroyed.
        fragments.remove(position);
    }

    public int getArticleIdByItemPosition(int position) {
        // Out-of-range positions give -1 instead of throwing.
        if (position < 0 || position >= articleIds.size()) {
            return -1;
        } else {
            return articleIds.get(position);
        }
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public BaseFragment getFragment(int position) {
        return fragments.get(position);
    }

    /**
     * Answers at once if the fragment exists; otherwise it stores the request for getItem to
     * fulfil when that position is created. The immediate path also drops any pending request,
     * even one registered for another position.
     */
    public void getFragment(int position, FragmentPromise promise) {
        BaseFragment fragment = fragments.get(position);

        if (fragment == null) {
            promisedPosition = position;
            this.promise = promise;
        } else {
            this.promise = null;
            promise.onFragment(position, fragment);
        }
    }

    @Override
    public BaseFragment getItem(int position) {
        BaseFragment fragment;
        try {
            if (position >= 0 && position < pages.size()) {
                PageInfo pageInfo = pages.get(position);
                Page page = pageInfo.getPage();

                // A download is started each time the pager asks for this position, but media that
                // is already queued or stored is skipped.
                downloadMedia(page);

                if (page.isArticle()) {
                    Article a = page.getArticle();
                    // Articles whose info has the PageFormatType checked here get a
                    // ReaderPageFragment built with the issue context and reader. Other articles
                    // get an ArticleFragment, with the share flag set on the page first.
                    if (issue.getArticleInfo(a.getId()).getPageFormatType() == ArticleInfo.PageFormatType.PRENLY_DOCUMENT) {
                        fragment = ReaderPageFragment.newInstance(contextIssueIdentifier, issue, pageInfo, a, reader, context);
                    } else {
                        page.setShareable(canSharePage(page));
                        fragment = ArticleFragment.newInstance(page);
                    }
                } else {
                    fragment = SectionFragment.newInstance(page);
                }

                fragments.put(position, fragment);

                // The pending promise fires only for the position it was registered for, and it is
                // cleared afterwards, so it fires once.
                if (position == promisedPosition && promise != null) {
                    promise.onFragment(position, fragment);
                    promise = null;
                }

                return fragment;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    public int getItemPositionByArticleId(int id) {
        // SparseIntArray.get returns 0 for a missing key, which is also a valid position, so
        // indexOfKey is checked first in order to return -1 for unknown ids.
        if (articlePositions.indexOfKey(id) < 0) {
            return -1;
        } else {
            return articlePositions.get(id);
        }
    }

    public PageInfo getPage(int position) {
        if (position < 0 || position >= pages.size()) {
            return null;
        }
        return pages.get(position);
    }

    public List<PageInfo> getPages() {
        // Returns the internal list itself, so changes made by the caller change what getCount and
        // getPage report.
        return pages;
    }

    /**
     * Callback for getFragment(int, FragmentPromise); it runs either immediately or later from
     * getItem, when that position's fragment is created.
     */
    public interface FragmentPromise {
        public void onFragment(int position, BaseFragment fragment);
    }
}
