/*
 * Shows a replica issue in a fullscreen ViewPager. The pager uses a single-page adapter when the
 * device is not in landscape and a spread adapter in landscape, and it swaps between them on
 * configuration changes. Launch extras or saved state are read by setState into articleId,
 * spreadId and pagePosition, and init fills in whichever of these is missing before building the
 * adapter and selecting the start item. Each selection goes through onPageSelected, which records
 * the previous and current page positions, refreshes the label and arrows, sends analytics, offers
 * interstitial ads and prioritizes downloads. Callbacks on the "replica" event bus hide the
 * progress bar as downloads finish, or close the activity on failures.
 */
package se.synenia.media.reader.replica;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.ArticleReaderActivity;
import se.synenia.media.reader.activity.ReadingModeActivity;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.adapter.ReplicaAdapter;
import se.synenia.media.reader.adapter.ReplicaPagerAdapter;
import se.synenia.media.reader.ads.model.InterstitialAd;
import se.synenia.media.reader.ads.model.TitleInterstitialAd;
import se.synenia.media.reader.avg.AvgImageView;
import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.dialog.InterstitialModalDialog;
import se.synenia.media.reader.event.IssueFetchFailedEvent;
import se.synenia.media.reader.event.IssueProgressUpdateEvent;
import se.synenia.media.reader.event.IssueUpdatedEvent;
import se.synenia.media.reader.event.SubscriptionRequiredEvent;
import se.synenia.media.reader.event.TrialPeriodExpiredEvent;
import se.synenia.media.reader.event.error.CriticalErrorEvent;
import se.synenia.media.reader.event.net.RequestFailedEvent;
import se.synenia.media.reader.job.DownloadArticleMediaJob;
import se.synenia.media.reader.job.ShareSpreadJob;
import se.synenia.media.reader.model.Font;
import se.synenia.media.reader.model.FontWeight;
import se.synenia.media.reader.model.InsertIssue;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.model.IssueProgressRecord;
import se.synenia.media.reader.model.ReadingMode;
import se.synenia.media.reader.model.ReplicaBox;
import se.synenia.media.reader.model.ReplicaPage;
import se.synenia.media.reader.model.ReplicaSpread;
import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.net.apiRequestHandle.ApiRequestHandler;
import se.synenia.media.reader.screens.replicaoverview.ReplicaOverviewActivity;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.touch_dispatcher.DefaultReceiverFilter;
import se.synenia.media.reader.touch_dispatcher.StandardAction;
import se.synenia.media.reader.touch_dispatcher.TouchEventDispatcher;
import se.synenia.media.reader.utils.ParametrizedRunnable;
import se.synenia.media.reader.utils.SnackBarHelper;
import se.synenia.media.reader.utils.TemplateCache;
import se.synenia.media.reader.utils.ViewUtils;
import se.synenia.media.reader.utils.analytics.Analytics;
import se.synenia.media.reader.widget.MagicLayout;

import autodispose2.AutoDispose;
import unnamed.DefaultLogger;
import unnamed.Logger;

/**
 * A fullscreen activity to display replica issue.
 * Allows swiping between the replica pages using a {@link ViewPager}.
 * <p/>
 * Use the public static startActivity or startArticleActivity methods
 * to start this activity.
 */
public class ReplicaActivity extends ReadingModeActivity implements
        ViewPager.OnPageChangeListener {

    /**
     * Log tag used by the ad-subscription error handler and by the exception log in onResume.
     */
    private static final String TAG = ReplicaActivity.class.getSimpleName();

    /**
     * Fragment tag for the interstitial dialog; openInterstitialAdvertIfExist returns early while
     * a fragment is registered under it, so a second dialog is not stacked on the first.
     */
    private static final String ADS_DIALOG = "ads_dialog";

    /**
     * The bundle arguments that can be used when launching ReplicaActivity.
     */
    private static final String ARG_SPREAD_ID = "arg_spread_id";
    /**
     * Carries a page number, not a position; setState turns it into a page position, resolved
     * within the spread when a spread id is also present.
     */
    private static final String ARG_PAGE_NUMBER = "arg_page_number";
    private static final String ARG_ARTICLE_ID = "arg_article_id";
    /**
     * Written only by startArticleActivity, together with a positive article id; onCreate reads it
     * on a fresh launch only and then opens the article reader on top of the replica.
     */
    private static final String ARG_OPEN_IN_ARTICLE_MODE = "arg_open_in_article_mode";

    /**
     * The bundle arguments that this activity can handle.
     */
    private static final String STATE_PAGE_POSITION = "page_position";
    /**
     * setState checks the STATE_ keys before the ARG_ keys, so a restored value wins over a launch
     * argument; of these three, only STATE_PAGE_POSITION is written by onSaveInstanceState.
     */
    private static final String STATE_SPREAD_ID = "spread_id";
    private static final String STATE_ARTICLE_ID = "article_id";

    /**
     * Identifier of the displayed issue, set in init; onActivityResult compares the overview's
     * result against it to decide between jumping inside this activity and relaunching.
     */
    private IssueIdentifier issueIdentifier;
    /**
     * Filled asynchronously by the ad subscription in onCreate; until it arrives,
     * openInterstitialAdvertIfExist shows nothing.
     */
    private TitleInterstitialAd interstitialAds;

    private View closeButton = null;
    private AvgImageView animatedX = null;
    private View shareButton = null;
    private View browseButton = null;
    private ImageView replicaLeftArrow = null;
    private ImageView replicaRightArrow = null;
    /**
     * Shows one page number, a "first-last" range for a spread, or the read-more text for
     * attachments.
     */
    private TextView pagenumLabel = null;
    /**
     * Hidden once the issue's download is reported complete, by init, onResume or the event
     * handlers.
     */
    private ProgressBar progressBar = null;

    private MagicLayout replicaLayout = null;
    private ViewPager viewPager = null;
    /**
     * Null until the first createAdapter call; replaced only when the orientation calls for the
     * other mode (spreads versus single pages).
     */
    private ReplicaPagerAdapter adapter = null;
    /**
     * Remembers the last spread sent as read, compared by reference in sendAnalyticsIssueReadEvent
     * so a spread is not reported twice in a row; createAdapter clears it.
     */
    private ReplicaSpread lastIssueReadSpread = null;

    /**
     * A value of -1 means unknown for these ids and positions; init derives any missing one from
     * the others. pagePosition counts pages across the issue, while the pager's item index counts
     * spreads in spread mode.
     */
    private int articleId = -1;
    private int spreadId = -1;
    private int pagePosition = -1;
    /**
     * Page position before the latest selection; onPageSelected sets it from pagePosition, and
     * when scrolling settles onPageScrollStateChanged overwrites it with the pager's current item.
     */
    private int prevPagePosition = -1;

    private boolean openInArticleMode = false;
    /**
     * True while the pager is dragging or settling; exposed through isScrolling.
     */
    private boolean scrolling = false;
    /**
     * True when the issue's reading mode is REPLICA; it decides whether back returns to the first
     * page and which way the close icon animates.
     */
    private boolean rootActivity = false;

    /**
     * Force replica analytics to be send for the currently viewed spread/page.
     * This is in order to get replica analytics sent even if current page and previous page
     * points to the same spread or page.
     */
    private boolean forcePageChangedAnalytics = false;

    /**
     * Built in onCreate and handed to the replica layout; exposed to other replica views through
     * its getter.
     */
    private TouchEventDispatcher touchEventDispatcher = null;

    private Logger logger = new DefaultLogger();


    /**
     * Builds the pager adapter for the given orientation and keeps the reader on the equivalent
     * item. If the current adapter is already in the needed mode, it returns early and the pager
     * is left untouched.
     */
    private void createAdapter(Configuration newConfig, IssueIdentifier issueIdentifier, Issue theIssue) {
        // Cleared before the early returns as well, so the next issue-read analytics event for any
        // spread is sent again.
        lastIssueReadSpread = null;
        ReplicaPagerAdapter newAdapter;
        // Landscape gets a spread adapter (last argument false); any other orientation gets a
        // single-page adapter (true).
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (adapter != null && !adapter.getSinglePageMode()) {
                return;
            }
            newAdapter = new ReplicaPagerAdapter(getSupportFragmentManager(), issueIdentifier, theIssue, this, false);
        } else {
            if (adapter != null && adapter.getSinglePageMode()) {
                return;
            }
            newAdapter = new ReplicaPagerAdapter(getSupportFragmentManager(), issueIdentifier, theIssue, this, true);
        }

        // First adapter: it starts from the stored pagePosition, or from item 0 when that is
        // unknown. onPageSelected is called directly so that the label, analytics and download
        // priority reflect the starting item.
        if (adapter == null) {
            adapter = newAdapter;
            viewPager.setAdapter(adapter);

            int pos = (pagePosition == -1) ? 0 : adapter.getItemPosByPagePos(pagePosition);
            onPageSelected(pos);
        } else {
            // The current item is read from the old adapter before the swap, because after
            // setAdapter the indices refer to the new layout.
            int tempItemPos = viewPager.getCurrentItem();
            // Attachment items are matched by their attachment index, because they have no page or
            // spread position.
            if (adapter.getItem(tempItemPos).isAttachment()) {
                int tempAttachPos = adapter.getAttachmentPosByItemPos(tempItemPos);
                int present2AttachPos = newAdapter.getItemPosByAttachmentPos(tempAttachPos);
                adapter = newAdapter;
                viewPager.setAdapter(adapter);
                viewPager.setCurrentItem(present2AttachPos);
                onPageSelected(present2AttachPos);
            } else {
                // Example: in spread mode, a spread holding page positions 4 and 5 yields page
                // position 4; if the fragment reports it is scrolled right, this becomes 5, so the
                // portrait pager opens on the right-hand page.
                int currentPagePosition = adapter.getPagePosByItemPos(tempItemPos);
                int currentSpreadPosition = adapter.getSpreadPosByItemPos(tempItemPos);
                // If the spread is scrolled to its right page, continue from that page.
                if (!adapter.getSinglePageMode()) {
                    // Only a fragment that already exists can be asked for its scroll position;
                    // without one, the left page is kept.
                    Fragment tempFragment = adapter.getExistingFragment(tempItemPos);
                    if (tempFragment instanceof ReplicaSpreadFragment) {
                        ReplicaSpreadFragment spreadFragment = (ReplicaSpreadFragment) tempFragment;
                        // 102: scrolled to the right page
                        if (spreadFragment.estimateCurrentScrollPos() == ReplicaPersistentMember.SCROLL_POS_RIGHT) {
                            currentPagePosition++;
                        }
                    }
                }

                adapter = newAdapter;
                viewPager.setAdapter(adapter);
                // For the new single-page adapter, the page position is used directly as the item
                // index; for the spread adapter, the spread position is used.
                if (adapter.getSinglePageMode()) {
                    viewPager.setCurrentItem(currentPagePosition);
                    onPageSelected(currentPagePosition);
                } else {
                    viewPager.setCurrentItem(currentSpreadPosition);
                    onPageSelected(currentSpreadPosition);
                }
            }
        }
    }

    /**
     * Uses the current resource configuration; called from init and onResume, where no new
     * configuration is given.
     */
    private void createAdapter(IssueIdentifier issueIdentifier, Issue theIssue) {
        Configuration newConfig = getResources().getConfiguration();
        createAdapter(newConfig, issueIdentifier, theIssue);
    }

    /**
     * Sets up the pager for the current issue and selects the initial page.
     *
     * @param isFirstCall Indicates if this call is due to replica has just been launched (or re-launched).
     */
    private void init(boolean isFirstCall) {
        // Resolution order: pagePosition from spreadId, then from articleId. spreadId then comes
        // from the page or the article, and articleId from the first box of the page or of the
        // spread's first page.
        IssueIdentifier contextIdentifier = getContextIssueIdentifier();
        Issue theIssue = getIssue();

        if (theIssue != null) {
            issueIdentifier = theIssue.getIdentifier();
            rootActivity = (theIssue.getReadingMode() == ReadingMode.REPLICA);
            if (pagePosition == -1) {
                if (spreadId != -1) {
                    pagePosition = theIssue.getPagePositionFromSpreadId(spreadId);
                } else if (articleId != -1) {
                    pagePosition = theIssue.getReplicaPagePositionByArticleId(articleId);
                } else{
                    // On the first call the adapter is still null, so pagePosition can stay -1
                    // here; it is retried by spread id once the adapter exists.
                    if (adapter != null && adapter.getCount() > 0) {
                        pagePosition = 0;
                    }
                }
            }
            if (spreadId == -1) {
                if (pagePosition != -1) {
                    // Looks up the page at that position and takes the id of the spread containing
                    // it.
                    spreadId = theIssue.getReplicaSpreadByPage(theIssue.getReplicaPageByPosition(pagePosition)).getId();
                } else if (articleId != -1) {
                    spreadId = theIssue.getReplicaSpreadIdByArticlId(articleId);
                }
            }
            if (articleId == -1) {
                if (pagePosition != -1) {
                    ReplicaPage page = theIssue.getReplicaPageByPosition(pagePosition);
                    if (page != null && !page.getBoxes().isEmpty()) {
                        // The first box's article stands for the page; a page without boxes leaves
                        // articleId at -1.
                        articleId = page.getBoxes().get(0).getArticleId();
                    }
                }
            }
            if (articleId == -1) {
                if (spreadId != -1) {
                    // Fallback when no page position is known: the first page of the spread
                    // supplies the article.
                    ReplicaSpread spread = theIssue.getReplicaSpreadById(spreadId);
                    ReplicaPage page = spread.getPageByPosition(0);
                    if (page != null && !page.getBoxes().isEmpty()) {
                        articleId = page.getBoxes().get(0).getArticleId();
                    }
                }
            }

            // Built after the ids are resolved, because createAdapter selects its first item from
            // pagePosition.
            createAdapter(contextIdentifier, theIssue);

            // Marks the issue as read in the cache and hides the progress bar when both text and
            // media are already downloaded.
            IssueInfo info = IssueInfoCache.get(theIssue.getIdentifier());
            if (info != null) {
                info.getWriter().setRead(true).commit();
                if (info.isTextDownloaded() && info.isMediaDownloaded()) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }

        // Fallback: finds the adapter item whose spread has spreadId and takes that item's page
        // position.
        if (adapter != null && pagePosition == -1) {
            ReplicaAdapter.Item item = adapter.getSpread(candidate -> candidate.getSpread().getId() == spreadId);
            if (item != null) {
                pagePosition = adapter.getPagePosByItemPos(item.getPosition());
            }
        }

        // Removing before adding keeps a repeated init from onNewIntent from registering the
        // listener twice.
        viewPager.removeOnPageChangeListener(this);
        viewPager.addOnPageChangeListener(this);
        viewPager.setVisibility(View.VISIBLE);
        // Jumps to the spread holding pagePosition and re-runs selection for its item, so the
        // label, analytics and download priority match.
        if (pagePosition >= 0) {
            setCurrentReplicaSpread(spreadId, pagePosition, true);
            int spreadPosition = (pagePosition == -1) ? 0 : adapter.getItemPosByPagePos(pagePosition);
            onPageSelected(spreadPosition);
        }
    }

    /**
     * True when a fragment is registered under InterstitialModalDialog.TAG; checked just before a
     * new dialog is shown.
     */
    private boolean isAdvertDialogVisible() {
        return getSupportFragmentManager().findFragmentByTag(InterstitialModalDialog.TAG) != null;
    }


    /**
     * <p> Check to see if we are in secondary reading mode.
     * <p> This is the case when the issue's default view is HTML and the issue has HTML.
     * <p> If there is no issue, then we will not be in a secondary reading mode.
     */
    private boolean isSecondaryReadingMode(){
        // When this is true, onBackPressed always leaves the activity and onResume swaps the close
        // icon for a chevron.
        Issue issue = getIssue();
        if( issue == null ){
            return false;
        }else {
            return issue.getDefaultView() == ReadingMode.HTML &&  issue.hasHtml();
        }
    }

    /**
     * Checks whether the identifier refers to the displayed issue.
     */
    private boolean matches(IssueIdentifier issueIdentifier) {
        // A null identifier never matches. Otherwise it is compared with equals against the shown
        // issue, so events for other issues are ignored.
        if (issueIdentifier == null) {
            return false;
        }

        return issueIdentifier.equals(getIssue().getIdentifier());
    }

    /**
     * Opens the article reader for the given article, with the context issue passed along.
     */
    private void openArticle(IssueIdentifier contextIdentifier, Issue issue, int articleId) {
        ArticleReaderActivity.startActivity(this, contextIdentifier, issue, articleId);
    }

    private void openInterstitialAdvertIfExist(ReplicaPage currentPage) {
        // An ad dialog already under ADS_DIALOG, or ads not yet loaded, means nothing is shown.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(ADS_DIALOG);
        boolean isAdsDialogShowed = fragment != null;

        if (interstitialAds == null || isAdsDialogShowed) {
            return;
        }

        // get current interstitial ads
        InterstitialAd currentAds = null;
        List<InterstitialAd> adses = interstitialAds.getInterstitialAds();
        // The labeled break exits only the inner page loop, so the outer loop goes on, and a later
        // ad listing the same page replaces an earlier one. Example: page number 5 matches an ad
        // listing page 4.
        for(InterstitialAd ads : adses) {
            loop_page:
            for (Integer pageNum : ads.getPages()) {
                if(pageNum == (currentPage.getPageNumber() - 1)) { // ad page numbers are zero-based
                    currentAds = ads;
                    break loop_page;
                }
            }
        }

        if (currentAds == null) {
            return;
        }

        // show interstitial ads
        if (!isAdvertDialogVisible()) {
            // Passed to the dialog as the reading direction. Example: moving from page position 3
            // to 4 gives true; moving back from 4 to 3 gives false.
            boolean rightDirection = prevPagePosition < pagePosition;
            InterstitialModalDialog modal = InterstitialModalDialog
                    .newInstance(currentAds.getTitleId(), currentAds.getId(), rightDirection);

            modal.show(getSupportFragmentManager(), ADS_DIALOG);
        }
    }

    /**
     * Requests a share url for the current spread while showing a progress dialog.
     */
    private void shareSpread() {
        // The indeterminate dialog stays up until the share job runs one of the two callbacks
        // below.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.retrieving_share_url));
        progressDialog.show();

        // Passed to the job for the path that only closes the dialog.
        Runnable dismissDialog = progressDialog::dismiss;
        // Passed to the job for the path that brings a string; it closes the dialog and shows that
        // string in a snackbar for 3000 ms when one was supplied.
        ParametrizedRunnable<String> showResult = new ParametrizedRunnable<String>() {
            @Override
            public void run() {
                progressDialog.dismiss();
                if (hasArgs()) {
                    SnackBarHelper.showSnackBar(getArgs(), 3000);
                }
            }
        };

        // Maps the current pager item to its spread position, so sharing works the same in page
        // and spread mode.
        int spreadPos = adapter.getSpreadPosByItemPos(getCurrentItem());
        ReplicaSpread spread = getIssue().getReplicaSpreadByPosition(spreadPos);
        if (spread != null) {
            ApiRequestHandler.postRequest(new ShareSpreadJob(this, spread.getId(), dismissDialog, showResult));
        }
    }

    /**
     * Launches a replica activity.
     */
    public static void startActivity(Activity activity, IssueIdentifier contextIdentifier, IssueIdentifier issueIdentifier, int spreadId) {
        // A page number of -1 means none; the extra is then left out.
        startActivity(activity, contextIdentifier, issueIdentifier, spreadId, -1);
    }

    public static void startActivity(Activity activity, IssueIdentifier contextIdentifier, IssueIdentifier issueIdentifier, int spreadId, int pageNumber) {
        Intent intent = new Intent(activity, ReplicaActivity.class);

        Bundle bundle = new Bundle();
        IssueContainer.putExtras(bundle, contextIdentifier, issueIdentifier);
        // Values of -1 are not written, so setState falls back to -1 through its final branches.
        if (spreadId != -1) {
            bundle.putInt(ARG_SPREAD_ID, spreadId);
        }
        if (pageNumber != -1) {
            bundle.putInt(ARG_PAGE_NUMBER, pageNumber);
        }
        // replaceExtras puts exactly this bundle in place of any extras on the intent.
        intent.replaceExtras(bundle);

        activity.startActivity(intent);
    }

    /**
     * Launches a replica activity with a specific article.
     */
    public static void startArticleActivity(Activity activity, IssueIdentifier contextIdentifier, IssueIdentifier issueIdentifier, int articleId) {
        Intent intent = new Intent(activity, ReplicaActivity.class);

        Bundle bundle = new Bundle();
        IssueContainer.putExtras(bundle, contextIdentifier, issueIdentifier);
        // Only positive article ids are passed; otherwise the replica opens without a target
        // article and not in article mode.
        if (articleId > 0) {
            bundle.putInt(ARG_ARTICLE_ID, articleId);
            bundle.putBoolean(ARG_OPEN_IN_ARTICLE_MODE, true);
        }
        intent.replaceExtras(bundle);

        activity.startActivity(intent);
    }

    /**
     * Record last read for the issue.
     */
    private void updateLastRead(final IssueIdentifier issueIdentifier) {
        // Stores the current time as the issue's last read date in the issue info cache.
        IssueInfoCache.getWriter(issueIdentifier).setLastReadDate(DateTime.now()).commit();
    }

    /**
     * Updates the bottom label and arrow tints for the pager's current item.
     */
    private void updatePageButton() {
        int position = viewPager.getCurrentItem();

        ReplicaAdapter.Item item = adapter.getItem(position);
        if (item != null && item.isPage()) {
            ReplicaPage page = item.getPage();
            String format = getString(R.string.pagenum_format);
            // Page items show their own number.
            pagenumLabel.setText(String.format(format, Integer.toString(page.getPageNumber())));
        } else if (item != null && item.isSpread()) {
            ReplicaSpread spread = item.getSpread();
            int pageStart = spread.getFirstPageNumber();
            int pageEnd = spread.getLastPageNumber();
            String format = getString(R.string.pagenum_format);
            // Spread items show "first-last" inside the pagenum format. Example: pages 4 and 5
            // give "4-5", while a one-page spread gives just "4".
            if (pageStart == pageEnd) {
                pagenumLabel.setText(String.format(format, Integer.toString(pageStart)));
            } else {
                pagenumLabel.setText(String.format(format, pageStart + "-" + pageEnd));
            }
        } else {
            // Attachments or positions outside the adapter's range.
            String format = getString(R.string.read_more);
            pagenumLabel.setText(format);
        }

        // Update arrows.
        if (position <= 0) {
            // The left arrow gets one tint on the first item and another elsewhere; the right
            // arrow below does the same for the last item.
            replicaLeftArrow.getDrawable().setColorFilter(0xffe0e0e0, PorterDuff.Mode.SRC_ATOP);
        } else {
            replicaLeftArrow.getDrawable().setColorFilter(0xff303338, PorterDuff.Mode.SRC_ATOP);
        }
        if (position >= adapter.getCount() - 1) {
            replicaRightArrow.getDrawable().setColorFilter(0xffe0e0e0, PorterDuff.Mode.SRC_ATOP);
        } else {
            replicaRightArrow.getDrawable().setColorFilter(0xff303338, PorterDuff.Mode.SRC_ATOP);
        }

        // Force a re-layout of the page label.
        ViewUtils.enforeReLayout(pagenumLabel);
        browseButton.requestLayout();
    }

    /**
     * Hides the bar only at exactly 100; lower values leave it as it is.
     */
    private void updateProgress(IssueProgressRecord record) {
        if (record.getProgress() == 100) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Returns articleId when it is known. Otherwise it takes the article of the largest box on the
     * current page or spread. Example: boxes of area 10 and 25 give the id of the 25 box; on a tie
     * the first box is kept.
     */
    @Override
    public int getCurrentArticleId() {
        if (articleId != -1) {
            return articleId;
        }

        // Without a pager, articleId is still -1 at this point, so -1 is returned.
        if (viewPager == null) {
            return articleId;
        }

        Collection<ReplicaPage> pages = null;
        if (!adapter.getSinglePageMode()) {
            // In spread mode, the pager item index is used as the spread position.
            ReplicaSpread spread = getIssue().getReplicaSpreadByPosition(viewPager.getCurrentItem());
            if (spread == null) {
                return -1;
            }

            pages = spread.getPages();
        } else {
            pages = Collections.singleton(getIssue().getReplicaPageByPosition(viewPager.getCurrentItem()));
        }

        if (pages == null) {
            return -1;
        }

        int id = -1;
        double area = 0;
        for (ReplicaPage page : pages) {
            if (page == null || page.getBoxes() == null) {
                continue;
            }

            for (ReplicaBox box : page.getBoxes()) {
                // The id == -1 test makes the first box win even when its area is 0.
                if (id == -1 || box.getArea() > area) {
                    id = box.getArticleId();
                    area = box.getArea();
                }
            }
        }

        return id;
    }

    /**
     * The pager's item index, which is a spread index in spread mode and a page index in
     * single-page mode.
     */
    public int getCurrentItem() {
        return viewPager.getCurrentItem();
    }

    /**
     * Returns the spread position of the current item, or 0 before any adapter exists; in
     * single-page mode the page is mapped to its spread. The overview button launches with this
     * value.
     */
    public int getCurrentSpread() {
        if (adapter == null) {
            return 0;
        }

        if (adapter.getSinglePageMode()) {
            Issue theIssue = getIssue();
            return theIssue.getReplicaSpreadPositionByPage(theIssue.getReplicaPageByPosition(viewPager.getCurrentItem()));
        } else {
            return viewPager.getCurrentItem();
        }
    }

    /**
     * Offset of the current page within its spread. Example: page position 7 in a spread whose
     * first page position is 6 gives 1. Returns 0 before any adapter exists.
     */
    public int getPageIndex() {
        if (adapter == null) {
            return 0;
        }

        int pagePos = adapter.getPagePosByItemPos(viewPager.getCurrentItem());
        int spreadPos = adapter.getSpreadPosByItemPos(viewPager.getCurrentItem());
        return pagePos - adapter.getPagePos(spreadPos);
    }

    public MagicLayout getReplicaLayout() {
        return replicaLayout;
    }

    public TouchEventDispatcher getTouchEventDispatcher() {
        return touchEventDispatcher;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public boolean isScrolling() {
        return scrolling;
    }

    /**
     * Also requires the title to allow spread sharing; a missing title disables sharing.
     */
    @Override
    public boolean isSharingAllowed() {
        Title title = getIssue().getTitle();
        return super.isSharingAllowed() && (title != null && title.isSpreadSharingAllowed());
    }

    /**
     * Handles results from the replica overview and from request code 1; results other than
     * RESULT_OK are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == ReplicaOverviewActivity.REQUEST_SPREAD_POS) {
            // Missing extras default to 0 here.
            int spreadId = data.getIntExtra("spreadId", 0);
            int pageId = data.getIntExtra("pageId",0);
            IssueIdentifier issueIdentifier = data.getParcelableExtra("IssueIdentifier");

            // A result for another issue, or one without an identifier, starts a new replica for
            // it and finishes this one.
            if (issueIdentifier == null || !issueIdentifier.equals(this.issueIdentifier)) { // activity replaced by other activity
                startActivity(this, getContextIssueIdentifier(), issueIdentifier, spreadId, pageId);
                finish(); // kill current replica
            } else {
                setCurrentReplicaSpread(spreadId, getIssue().getReplicaPageByPageNumber(spreadId, pageId), true);
            }
        } else if (requestCode == 1) {
            // Request code 1 returns an article id; -1 means none, and the current position is
            // kept.
            int articleId = data.getIntExtra("articleId", -1);

            if (articleId != -1) {
                setCurrentArticleId(articleId);
            }
        }
    }

    // --------------------------------------------------------------------------------
    // Callbacks
    // --------------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        // Leaves the activity in secondary reading mode, on the first item, or when the replica is
        // not the root reading mode; otherwise back first returns to page 0.
        if (isSecondaryReadingMode() || viewPager.getCurrentItem() == 0 || !rootActivity) {
            super.onBackPressed();
        } else {
            setCurrentReplicaPage(0, true);
        }

    }

    /**
     * Rebuilds the adapter for the new orientation; createAdapter returns early when the page or
     * spread mode is unchanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        createAdapter(newConfig, getContextIssueIdentifier(), getIssue());
    }

    /**
     * Reads state, resolves the issue, wires views and listeners, and then runs init; the order
     * matters because init needs the pager and the progress bar.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_replica);

        // A restored bundle wins over the intent extras; openInArticleMode is read only on a fresh
        // launch.
        if (bundle != null) {
            setState(bundle);
        } else {
            Bundle args = getIntent().getExtras();
            if (args != null) {
                openInArticleMode = args.getBoolean(ARG_OPEN_IN_ARTICLE_MODE, false);
            }
            setState(args);
        }

        Issue theIssue = getIssue();
        // Without an issue there is nothing to show, so the activity closes before any view setup.
        if (theIssue == null) {
            finish();
            return;
        }

        int titleId = theIssue.getTitleId();

        final SyneniaReaderApplication instance = SyneniaReaderApplication.getInstance();
        // The ads result is stored in interstitialAds when it arrives; the subscription is
        // disposed with this activity's scope, and errors are only logged.
        instance.adsManager.interstitialAds(titleId) //
                .to(AutoDispose.autoDisposable(scope)) //
                .subscribe((result) -> interstitialAds = result, //
                   (error) -> logger.error(TAG, "get ads failed", error));

        // Touches are accepted by default, and the listed controls get STEAL_FROM_PARENTS instead.
        DefaultReceiverFilter filter = new DefaultReceiverFilter(StandardAction.ACCEPT);
        filter.actionForIds(StandardAction.STEAL_FROM_PARENTS,
                R.id.close_button, R.id.zoom_view, R.id.prevPageView, R.id.nextPageView, R.id.replica_overview_button);
        touchEventDispatcher = new TouchEventDispatcher(this, filter);

        replicaLayout = findViewById(R.id.replicaLayout);
        replicaLayout.setTouchEventDispatcher(touchEventDispatcher);

        closeButton = findViewById(R.id.close_button);
        animatedX = findViewById(R.id.animated_x);
        shareButton = findViewById(R.id.share_button);
        ((TextView) findViewById(R.id.share_text)).setTypeface(Font.LATO.getTypeface(this, FontWeight.REGULAR));

        browseButton = findViewById(R.id.replica_browse_button);
        replicaLeftArrow = findViewById(R.id.icReplicaPrev);
        replicaRightArrow = findViewById(R.id.icReplicaNext);
        pagenumLabel = findViewById(R.id.pagenumLabel);
        pagenumLabel.setTypeface(Font.LATO.getTypeface(this, FontWeight.REGULAR));

        findViewById(R.id.prevPageView).setOnClickListener((view) -> turnPreviousPage());
        findViewById(R.id.nextPageView).setOnClickListener((view) -> turnNextPage());
        findViewById(R.id.replica_overview_button).setOnClickListener((view) ->
                ReplicaOverviewActivity.startActivity(this,
                        getContextIssueIdentifier(), getIssue(), getCurrentSpread()));

        progressBar = findViewById(R.id.progress_bar);
        viewPager = findViewById(R.id.view_pager);
        // Keeps one item on each side of the current one alive, which is why getExistingFragment
        // can usually find neighbours.
        viewPager.setOffscreenPageLimit(1);

        animatedX.getAvgImage().setBackgroundColor(Color.TRANSPARENT);
        animatedX.getAvgImage().setColor(Color.BLACK);

        closeButton.invalidate();

        closeButton.setOnClickListener((view) -> onBackPressed());
        shareButton.setOnClickListener((view) -> shareSpread());

        // Registers the onEventMainThread handlers on the "replica" bus; onDestroy unregisters
        // them.
        EventBus.get("replica").register(this);

        // The label is updated after init so that it reflects the item init selected.
        init(bundle == null);
        updatePageButton();

        // The article reader opens only on a fresh launch with a resolved article, so a restore
        // does not reopen it.
        if (openInArticleMode && articleId != -1 && bundle == null) {
            openArticle(issueIdentifier, theIssue, articleId);
        }
    }

    /**
     * Unregisters from the "replica" bus that onCreate registered with.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.get("replica").unregister(this);
    }


    /**
     * Closes the replica when the shown issue could not be fetched.
     */
    public void onEventMainThread(IssueFetchFailedEvent event) {
        if (matches(event.mIssueIdentifier)) {
            finish();
        }
    }

    /**
     * Re-posted to the main thread. A missing progress record hides the bar; otherwise
     * updateProgress hides it only at 100.
     */
    public void onEventMainThread(final IssueProgressUpdateEvent event) {
        Dispatch.async.main(() -> {
            if (matches(event.mIssueIdentifier)) {
                if (event.mProgressRecord == null) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    updateProgress(event.mProgressRecord);
                }
            }
        });
    }

    /**
     * Hides the progress bar once the updated issue has both text and media downloaded; the cache
     * entry is expected to exist for a matching issue.
     */
    @Override
    public void onEventMainThread(IssueUpdatedEvent event) {
        if (!matches(event.mIssueIdentifier)) {
            return;
        }

        IssueInfo info = IssueInfoCache.get(event.mIssueIdentifier);
        boolean downloadComplete = info.isTextDownloaded() && info.isMediaDownloaded();

        if (downloadComplete) {
            Dispatch.async.main(() -> progressBar.setVisibility(View.GONE));
        }
    }

    /**
     * Closes the replica when a subscription is required.
     */
    public void onEventMainThread(SubscriptionRequiredEvent event) {
        finish();
    }

    /**
     * Closes the replica when the trial period has expired.
     */
    public void onEventMainThread(TrialPeriodExpiredEvent event) {
        finish();
    }

    /**
     * A TemplateCache error shows a loading message and closes the replica; a media write failure
     * from DownloadArticleMediaJob only shows a message.
     */
    @Override
    public void onEventMainThread(CriticalErrorEvent event) {
        if (event.mSender == TemplateCache.class) {
            Dispatch.async.main(() -> SnackBarHelper.showSnackBar(getString(R.string.toastmsg_issue_loading_error)));
            finish();
        }

        if (event.mSender == DownloadArticleMediaJob.class && event.mReason == DownloadArticleMediaJob.ErrorReason.MEDIA_WRITE_FAILED) {
            Dispatch.async.main(() -> SnackBarHelper.showSnackBar(getString(R.string.toastmsg_failed_writing_to_file)));
        }
    }

    /**
     * Any failed request closes the replica.
     */
    @Override
    public void onEventMainThread(RequestFailedEvent event) {
        finish();
    }

    /**
     * Resets to item 0, reads the new extras and re-runs init. With null extras, setState returns
     * early and the previous ids are kept.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        viewPager.setCurrentItem(0);
        onPageSelected(0);
        setState(intent.getExtras());
        boolean isFirstCall = true;
        init(isFirstCall);
    }

    /**
     * Tracks whether the pager is moving; once it settles on another item, prevPagePosition takes
     * that item index.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        scrolling = (state != ViewPager.SCROLL_STATE_IDLE);

        if ((state == ViewPager.SCROLL_STATE_IDLE) && (prevPagePosition != viewPager.getCurrentItem())) {
            prevPagePosition = viewPager.getCurrentItem();
        }
    }

    /**
     * When an item rests exactly aligned (offset 0 pixels), its spread fragment redraws its page
     * views.
     */
    @Override
    public void onPageScrolled(int i, float v, int pixels) {
        if (pixels == 0) {
            Fragment fragment = adapter.getExistingFragment(i);
            if (fragment instanceof ReplicaSpreadFragment) {
                ((ReplicaSpreadFragment) fragment).invalidatePageViews();
            }
        }
    }

    /**
     * Runs for every selection. prevPagePosition must be set before pagePosition changes, because
     * analytics and ad direction compare the two.
     */
    @Override
    public void onPageSelected(int pos) {
        prevPagePosition = pagePosition;
        pagePosition = adapter.getPagePosByItemPos(pos);

        updatePageButton();

        sendAnalyticsPageOrSpreadChangedEvent(pos);

        // The close icon animates backwards on the first item or when the replica is not the root
        // reading mode.
        if (pos == 0 || !rootActivity) {
            animatedX.animateBackwards();
        } else {
            animatedX.animateForward();
        }

        ReplicaAdapter.Item item = adapter.getItem(pos);
        if (item == null) {
            return;
        }
        IssueIdentifier mIssueIdentifier = getIssue().getIdentifier();
        if (item.isPage()) {
            ReplicaPage page = item.getPage();

            openInterstitialAdvertIfExist(page);

            // Page items prioritize their spread; spread items check ads for each of their pages.
            IssueDownloadService.prioritizeReplicaSpread(mIssueIdentifier, adapter.getSpreadPosByItemPos(pos));
        } else if (item.isSpread()) {
            IssueDownloadService.prioritizeReplicaSpread(mIssueIdentifier, adapter.getSpreadPos(pos));
            ReplicaSpread spread = item.getSpread();

            for (ReplicaPage page : spread.getPages()) {
                openInterstitialAdvertIfExist(page);
            }
        } else if (item.isAttachment()) {
            // Attachment items prioritize the thumbnails of both attachment columns by checksum.
            List<String> checksums = new ArrayList<>();

            for (InsertIssue left : item.getAttachments1()) {
                checksums.add(left.getThumbnail().getChecksum());
            }

            for (InsertIssue right : item.getAttachments2()) {
                checksums.add(right.getThumbnail().getChecksum());
            }
            IssueDownloadService.prioritizeIssueMedia(mIssueIdentifier, checksums);
        }
    }

    /**
     * Exceptions are logged and swallowed, so a failure here does not crash the resume.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();
            IssueIdentifier contextIdentifier = getContextIssueIdentifier();
            Issue theIssue = getIssue();

            PagerAdapter currentAdapter = viewPager.getAdapter();
            // Runs only while the pager has no adapter, which sets the last read date and
            // reattaches the adapter at pagePosition.
            if (currentAdapter == null) {
                updateLastRead(theIssue.getIdentifier());

                if (theIssue.getIdentifier() != null) {
                    // Set the progress bar if needed
                    IssueProgressRecord record = IssueDownloadService.getRecord(theIssue.getIdentifier());
                    // Hides the bar when there is no download record or it reports 100; otherwise
                    // the bar's own value is checked.
                    if (record == null || record.getProgress() == 100) {
                        progressBar.setVisibility(View.GONE);
                    } else {
                        if (progressBar.getProgress() == 100) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }

                if (adapter == null) {
                    createAdapter(contextIdentifier, theIssue);
                }

                viewPager.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                viewPager.setCurrentItem(adapter.getItemPosByPagePos(pagePosition));
            }

            // Secondary reading mode shows a padded chevron instead of the close icon.
            if (isSecondaryReadingMode()) {
                int padding = (int) getResources().getDimension(R.dimen.close_button_chevron_padding);
                closeButton.setPadding(padding, padding, padding, padding);
                animatedX.setImageResource(R.drawable.ic_chevron);
            }

            shareButton.setVisibility(isSharingAllowed() ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Only the page position is saved; with the launch extras cleared, a restore yields -1 for the
     * spread and article ids, and init derives them again.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        bundle.clear(); // Bundle will contain information from the activity that called this, so get rid of those.

        super.onSaveInstanceState(bundle);

        pagePosition = adapter.getPagePosByItemPos(viewPager.getCurrentItem());
        bundle.putInt(STATE_PAGE_POSITION, pagePosition);
    }

    /**
     * Hands the attachment job to postToActivityThread from the superclass.
     */
    public void postAttachmentJob(ReplicaAttachmentsView.AttachmentJob job) {
        postToActivityThread(job);
    }

    /**
     * Sends analytics for the item that is considered "read" from the adapter.
     * If the item is a page then that page is sent, and its spread if that spread hasn't already been sent.
     * If the item is a spread then the spread and each of its pages are sent - if that spread hasn't already been sent.
     */
    public void sendAnalyticsIssueReadEvent(ReplicaAdapter.Item item) {
        // Uses the item's source issue rather than getIssue, so the events carry the issue the
        // item belongs to.
        Issue theIssue = item.getSourceIssue();

        if (item.isPage()) {
            ReplicaPage page = item.getPage();

            ReplicaSpread spread = theIssue.getReplicaSpreadByPage(page);
            // Reference comparison: a spread is reported only when it differs from the last one
            // sent.
            if ((spread != null) && (spread != lastIssueReadSpread)) {
                lastIssueReadSpread = spread;
                Analytics.sendIssueReadReplicaSpread(this, theIssue, spread);
            }

            if (page != null) {
                Analytics.sendIssueReadReplicaPage(this, theIssue, page);
            }

        } else if (item.isSpread()) {
            ReplicaSpread spread = item.getSpread();
            if ((spread != null) && (spread != lastIssueReadSpread)) {
                lastIssueReadSpread = spread;
                Analytics.sendIssueReadReplicaSpread(this, theIssue, spread);

                for (ReplicaPage page : spread.getPages()) {
                    Analytics.sendIssueReadReplicaPage(this, theIssue, page);
                }
            }
        }
    }

    /**
     * Issues an analytics event depending on if current page Position is pointing to a different spread/page than the previous page position,
     * and if the new (by position) points to a new (different) spread/page.
     */
    public void sendAnalyticsPageOrSpreadChangedEvent(int newPagePosition) {
        // Compare the spread of the previous page position with the spread of the new item.
        int prevSpreadPosition = adapter.getSpreadPos(prevPagePosition);
        // The parameter is a pager item index. Its spread is compared with the spread of the
        // previous page position.
        int currentSpreadPosition = adapter.getSpreadPosByItemPos(newPagePosition);

        ReplicaAdapter.Item prevSpread = adapter.getSpread(prevSpreadPosition);
        ReplicaAdapter.Item currentSpread = adapter.getSpread(currentSpreadPosition);
        // A spread change, or a pending forced flag, sends a spread event; in spread mode it also
        // sends a page open for each page of that spread.
        if ((currentSpread != null) && currentSpread.isSpread() && ((currentSpread != prevSpread) || forcePageChangedAnalytics ) ){
            Analytics.sendReplicaSpreadChanged(this, getIssue(), currentSpread.getSpread());
            // In spread mode, also send a page open for each page of the spread.
            if (!adapter.getSinglePageMode()) {
                for (ReplicaPage page : currentSpread.getSpread().getPages()) {
                    Analytics.sendReplicaPageOpen(this, getIssue(), page);
                }
            }
        }

        // Single-page mode sends a page open when the page position changed or when the flag
        // forces it.
        if ((pagePosition>=0) && adapter.getSinglePageMode()) {
            ReplicaAdapter.Item currentPage = adapter.getPage(pagePosition);
            if ( ((pagePosition != prevPagePosition) || forcePageChangedAnalytics) && (currentPage != null) && currentPage.isPage()){
                Analytics.sendReplicaPageOpen(this, getIssue(), currentPage.getPage());
            }
        }
        // The flag is cleared after one call, so only the first selection after launch arguments
        // is forced.
        forcePageChangedAnalytics = false;
    }

    /**
     * An article found on a page moves there and becomes current; an unknown article only resets
     * articleId to -1.
     */
    @Override
    public void setCurrentArticleId(int articleId) {
        int pos = getIssue().getReplicaPagePositionByArticleId(articleId);

        if (pos != -1) {
            this.articleId = articleId;
            onPageSelected(pos);
            setCurrentReplicaPage(pos, false);
        } else {
            this.articleId = -1;
        }
    }

    /**
     * Sets the current position of the viewPager and prioritizes
     * the spread of the current page position for IssueDownloadService.
     */
    public void setCurrentReplicaItem(int itemPos, boolean smooth) {
        // Moves the pager and prioritizes a spread computed from the stored pagePosition; it does
        // nothing before any adapter exists.
        if (adapter == null) {
            return;
        }

        if (viewPager != null) {
            viewPager.setCurrentItem(itemPos, smooth);
        }

        int spreadPos = adapter.getSpreadPosByItemPos(itemPos);
        if (spreadPos >= 0) {
            IssueIdentifier id = getIssue().getIdentifier();
            int spread = adapter.getSpreadPos(pagePosition);

            IssueDownloadService.prioritizeReplicaSpread(id, spread);
        }
    }

    /**
     * Sets current replica page. Prioritizes the page's spread for
     * IssueDownloadService, sets the viewPager position and scrolls
     * the spread fragment to the page.
     */
    public void setCurrentReplicaPage(int pagePos, boolean smooth) {
        // Prioritizes the page's spread, moves the pager to the item holding it, and scrolls an
        // existing spread fragment to that page.
        if (adapter == null) {
            return;
        }

        int spreadPos = adapter.getSpreadPos(pagePos);
        if (spreadPos >= 0) {
            IssueIdentifier id = getIssue().getIdentifier();
            IssueDownloadService.prioritizeReplicaSpread(id, spreadPos);
        }

        if (viewPager != null) {
            int position = adapter.getItemPosByPagePos(pagePos);
            viewPager.setCurrentItem(position, smooth);
        }

        int position = adapter.getItemPosByPagePos(pagePos);
        Fragment pageFragment = adapter.getExistingFragment(position);
        if (pageFragment instanceof ReplicaSpreadFragment) {
            ReplicaSpreadFragment fragment = (ReplicaSpreadFragment) pageFragment;

            //  page index on the spread
            int indexOnSpread = adapter.getPageIndexOnSpreadByPagePos(pagePos) % 2;
            if (indexOnSpread == 0) {
                fragment.scrollToLeft();
            } else {
                fragment.scrollToRight();
            }
        }
    }

    /**
     * As viewpager displays the spread, after setting the pager position
     * the spread is also prioritized.
     */
    public void setCurrentReplicaSpread(int newSpreadId, int pageNo, boolean smooth) {
        // A pageNo of -1 selects item 0. pagePosition becomes the first page position of
        // newSpreadPos, and the close icon animates as in onPageSelected.
        int newSpreadPos = adapter.getPagePosFromSpreadId(newSpreadId);
        if (viewPager != null) {
            int position = (pageNo == -1 ? 0 : adapter.getPosByPage(pageNo));
            viewPager.setCurrentItem(position, smooth);
        }

        pagePosition = adapter.getPagePos(newSpreadPos);
        IssueDownloadService.prioritizeReplicaSpread(getIssue().getIdentifier(), newSpreadPos);
        if (newSpreadPos == 0 || !rootActivity) {
            animatedX.animateBackwards();
        } else {
            animatedX.animateForward();
        }
    }

    /**
     * Reads the article id, spread id and page position from the given bundle.
     */
    @Override
    public void setState(Bundle state) {
        // A null bundle changes nothing, not even the superclass state. Launch arguments set
        // forcePageChangedAnalytics so that the first selection reports analytics.
        if (state == null) {
            return;
        }

        super.setState(state);

        if (state.containsKey(STATE_ARTICLE_ID)) {
            articleId = state.getInt(STATE_ARTICLE_ID);
        } else if (state.containsKey(ARG_ARTICLE_ID)) {
            articleId = state.getInt(ARG_ARTICLE_ID);
            forcePageChangedAnalytics = true;
        } else {
            articleId = -1;
        }

        if (state.containsKey(STATE_SPREAD_ID)) {
            spreadId = state.getInt(STATE_SPREAD_ID);
        } else if (state.containsKey(ARG_SPREAD_ID)) {
            spreadId = state.getInt(ARG_SPREAD_ID);
            forcePageChangedAnalytics = true;
        } else {
            spreadId = -1;
        }

        if (state.containsKey(STATE_PAGE_POSITION)) {
            pagePosition = state.getInt(STATE_PAGE_POSITION);
        } else if (state.containsKey(ARG_PAGE_NUMBER)) {
            // Resolved after spreadId is read, so a page number can be looked up inside the given
            // spread.
            int pageNumber = state.getInt(ARG_PAGE_NUMBER);
            if (spreadId != -1) {
                pagePosition = getIssue().getReplicaPageByPageNumber(spreadId, pageNumber);
            } else {
                pagePosition = getIssue().getReplicaPageByPageNumber(pageNumber);
            }
            forcePageChangedAnalytics = true;
        } else {
            pagePosition = -1;
        }

    }

    /**
     * Advances by one item and stops at the last one.
     */
    public void turnNextPage() {
        if ((viewPager != null) && (adapter != null)) {
            int pos = viewPager.getCurrentItem();
            if (pos < adapter.getCount() - 1) {
                setCurrentReplicaItem(pos + 1, true);
            }
        }
    }

    /**
     * Goes back by one item and stops at item 0.
     */
    public void turnPreviousPage() {
        if ((viewPager != null) && (adapter != null)) {
            int pos = viewPager.getCurrentItem();
            if (pos > 0) {
                setCurrentReplicaItem(pos - 1, true);
            }
        }
    }
}
