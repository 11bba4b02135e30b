package se.synenia.media.reader.replica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import se.synenia.media.reader.AppTestCase;
import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.ArticleReaderActivity;
import se.synenia.media.reader.activity.BrowserActivity;
import se.synenia.media.reader.activity.StartPageActivity;
import se.synenia.media.reader.adapter.ReplicaPagerAdapter;
import se.synenia.media.reader.ads.model.InterstitialAd;
import se.synenia.media.reader.ads.model.TitleInterstitialAd;
import se.synenia.media.reader.database.AdsDataSource;
import se.synenia.media.reader.dialog.InterstitialModalDialog;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.Media;
import se.synenia.media.reader.model.MediaType;
import se.synenia.media.reader.screens.replicaoverview.ReplicaOverviewActivity;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.media.reader.utils.StorageUtils;

/**
 * The replica reader, its page overview, the interstitial ad it shows on page 3 of the free issue
 * and the in-app browser the ad's links open in.
 * <p>
 * Robolectric has no PDF renderer (PdfRenderer stops at a missing native call), so a page is
 * checked up to its downloaded PDF and its page view, not its rendered tiles.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ReplicaReaderTest.DeviceWebView.class)
public class ReplicaReaderTest extends AppTestCase {
    private static final IssueIdentifier FREE_ISSUE = new IssueIdentifier(1, 1001);
    private static final String AD_LINK = "https://www.example.com/offer";

    /**
     * A device's WebView reports about:blank at once for markup that loadDataWithBaseURL gave it
     * with no history URL; Robolectric's reports none, and the ad dialog closes when it sees no
     * URL.
     */
    @Implements(WebView.class)
    public static class DeviceWebView extends ShadowWebView {
        @Implementation
        @Override
        protected String getUrl() {
            return super.getUrl() == null && getLastLoadDataWithBaseURL() != null ? "about:blank" : super.getUrl();
        }
    }

    /**
     * Waits for the next activity the given one starts, skipping those of other classes.
     */
    private static Intent started(Activity from, Class<?> activityClass) {
        Intent[] intent = new Intent[1];
        idleUntil(activityClass.getSimpleName() + " to start", () -> {
            for (Intent i = shadowOf(from).getNextStartedActivity(); i != null && intent[0] == null; i = shadowOf(from).getNextStartedActivity()) {
                intent[0] = i.getComponent() != null && i.getComponent().getClassName().equals(activityClass.getName()) ? i : null;
            }
            return intent[0] != null;
        });
        return intent[0];
    }

    /**
     * Opens an issue as the app's screens do and returns the reader the launcher starts.
     */
    private static ActivityController<ReplicaActivity> openIssue(IssueIdentifier issue) {
        StartPageActivity start = launch().get();
        IssueDownloadService.forIssue(issue).open();
        return Robolectric.buildActivity(ReplicaActivity.class, started(start, ReplicaActivity.class)).setup();
    }

    private static View currentSpread(ReplicaActivity reader) {
        return ((ReplicaPagerAdapter) reader.getViewPager().getAdapter()).getExistingFragment(reader.getCurrentItem()).getView();
    }

    private static String pageLabel(ReplicaActivity reader) {
        return ((TextView) reader.findViewById(R.id.pagenumLabel)).getText().toString();
    }

    /**
     * Taps the view at a point given in percent of its size, and waits out the double-tap time.
     */
    private static void tap(Activity activity, View view, float xPercent, float yPercent) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() * xPercent / 100, y = at[1] + view.getHeight() * yPercent / 100;
        long time = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    /**
     * Pages on to page 3, whose ad (zero-based page 2) the reader shows once its ad list is in.
     */
    private static InterstitialModalDialog pageToAd(ReplicaActivity reader) {
        idleUntil("the reader's ads", () -> ReflectionHelpers.getField(reader, "interstitialAds") != null);
        reader.findViewById(R.id.nextPageView).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Page 2", pageLabel(reader));
        assertNull(reader.getSupportFragmentManager().findFragmentByTag("ads_dialog"));
        reader.findViewById(R.id.nextPageView).performClick();
        idleUntil("the ad", () -> reader.getSupportFragmentManager().findFragmentByTag("ads_dialog") != null
                && reader.getSupportFragmentManager().findFragmentByTag("ads_dialog").getView() != null);
        return (InterstitialModalDialog) reader.getSupportFragmentManager().findFragmentByTag("ads_dialog");
    }

    @Test
    public void opensFreeIssueWithItsPagesBoxesAndShareLink() throws Exception {
        ActivityController<ReplicaActivity> controller = openIssue(FREE_ISSUE);
        ReplicaActivity reader = controller.get();
        File pdf = StorageUtils.getMediaFile(FREE_ISSUE, reader.getIssue().getReplicaPageByPosition(0).getImageMedia());
        idleUntil("page 1 downloaded", pdf::isFile);
        assertEquals(MediaType.PDF, StorageUtils.getActualMediaType(pdf));
        ReplicaPageView page = currentSpread(reader).findViewById(R.id.left_image_view);
        assertEquals(1, page.getPageNr());
        assertTrue(page.isShown() && page.getHeight() > page.getWidth());
        assertEquals("Page 1", pageLabel(reader));

        // A tap followed by a drag is no double tap, so the next tap still opens the article.
        int[] at = new int[2];
        page.getLocationInWindow(at);
        long time = SystemClock.uptimeMillis();
        View decor = reader.getWindow().getDecorView();
        decor.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, at[0] + 20, at[1] + 20, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, at[0] + 20, at[1] + 20, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(time + 100, time + 100, MotionEvent.ACTION_DOWN, at[0] + 20, at[1] + 20, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(time + 100, time + 150, MotionEvent.ACTION_MOVE, at[0] + 20, at[1] + 120, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(time + 100, time + 200, MotionEvent.ACTION_UP, at[0] + 20, at[1] + 120, 0));
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        tap(reader, page, 50, 38);
        Intent article = started(reader, ArticleReaderActivity.class);
        assertEquals(100101, article.getIntExtra("article_id", -1));
        controller.pause().resume(); // back from the article
        tap(reader, page, 50, 80);
        Intent link = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.example.com/harbour-webcam", link.getDataString());

        reader.findViewById(R.id.share_button).performClick();
        idleUntil("the share chooser", () -> shadowOf(reader).peekNextStartedActivity() != null);
        Intent share = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(server.baseUrl() + "share/"));
    }

    @Test
    @Config(qualifiers = "w360dp-h1400dp-xhdpi")
    public void overviewShowsPageThumbnailsAndReturnsToThePagePicked() {
        // An issue no other test opens, so none of its pages is downloaded yet.
        IssueIdentifier issue = new IssueIdentifier(1, 1002);
        ReplicaActivity reader = openIssue(issue).get();
        reader.findViewById(R.id.replica_overview_button).performClick();
        Intent intent = started(reader, ReplicaOverviewActivity.class);
        // Recreated, as after a rotation, the overview shows the same issue.
        ReplicaOverviewActivity overview = Robolectric.buildActivity(ReplicaOverviewActivity.class, intent).setup().recreate().get();
        RecyclerView grid = overview.findViewById(R.id.replica_overview_recyclerview);
        idleUntil("the grid", () -> grid.getChildCount() == 3);
        assertEquals("[Page 1, Page 2-3, Page 4]", texts(grid).toString());

        // The reader has not come to page 4, so its thumbnail comes from the server.
        Media page4 = reader.getIssue().getReplicaPageByPosition(3).getImageMedia();
        ImageView thumbnail = grid.getChildAt(2).findViewById(R.id.left_image_view);
        // A picture of the page's A4 shape, not the 2:3 placeholder.
        idleUntil("the thumbnail", () -> new File(StorageUtils.getThumbnailDir(issue) + page4.getChecksum()).isFile()
                && thumbnail.getDrawable() instanceof BitmapDrawable && Math.abs(((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getHeight()
                / (double) ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() - 842 / 595.0) < 0.02);
        thumbnail.performClick();
        idleUntil("the overview to close", overview::isFinishing);
        shadowOf(reader).receiveResult(intent, shadowOf(overview).getResultCode(), shadowOf(overview).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals("Page 4", pageLabel(reader));
    }

    @Test
    public void showsTheAdOfThePageWhoseLinkOpensInTheBrowser() {
        // Ads cached two hours ago are out of date; the app's start clears them.
        new AdsDataSource().saveAds(new TitleInterstitialAd(2, List.of(new InterstitialAd("ad-old", "Old offer", List.of(0), 2, "", ""))),
                System.currentTimeMillis() / 1000 - 7200);
        ReplicaActivity reader = openIssue(FREE_ISSUE).get();
        idleUntil("the old ad to go", () -> new AdsDataSource().getAds(2, 0, Long.MAX_VALUE) == null);
        InterstitialModalDialog ad = pageToAd(reader);
        assertNotNull(new AdsDataSource().getInterstitialAd("ad-mp-1")); // cached for the dialog
        assertEquals("ad-mp-1", ad.getArguments().getString("ad_id"));
        assertTrue(ad.getArguments().getBoolean("from_right"));
        WebView webView = ad.getView().findViewById(R.id.web_view_interstitial);
        idleUntil("the ad's page", () -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Three months for the price of one."));
        assertTrue(ad.getDialog().isShowing());

        // Its link opens in the app's browser, on the ad's own page: nothing to share or to open
        // outside the app.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, AD_LINK));
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, started(reader, BrowserActivity.class)).setup().get();
        assertEquals(AD_LINK, shadowOf((WebView) browser.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals(View.GONE, browser.findViewById(R.id.share_button).getVisibility());
        assertEquals(View.GONE, browser.findViewById(R.id.open_browser_button).getVisibility());
    }

    @Test
    public void adDialogFetchesAnAdMissingFromTheCacheAndClosesWithoutOne() {
        StartPageActivity start = launch().get();
        assertNull(new AdsDataSource().getInterstitialAd("ad-mp-1"));
        InterstitialModalDialog.newInstance(1, "ad-mp-1", true).show(start.getSupportFragmentManager(), "known");
        InterstitialModalDialog.newInstance(1, "no-such-ad", true).show(start.getSupportFragmentManager(), "unknown");
        idleUntil("the unknown ad to close", () -> start.getSupportFragmentManager().findFragmentByTag("unknown") == null);
        WebView webView = start.getSupportFragmentManager().findFragmentByTag("known").getView().findViewById(R.id.web_view_interstitial);
        idleUntil("the known ad", () -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Three months for the price of one."));
    }
}
