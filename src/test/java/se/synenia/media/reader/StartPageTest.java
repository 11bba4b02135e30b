/*
 * Checks the start page that the app builds from the served package. part indexes the children of
 * the content layout, in the order issue header, carousel, banner, small carousel, text.
 * launchAndWaitForIssues waits until every part holds its data, so each test starts from a fully
 * loaded page. showsTheServedStartPage checks texts, widths, a carousel click, and that components
 * leave the event bus when the activity is destroyed. pullToRefreshFetchesTheIssuesAgain refreshes
 * first offline, then online after an issue is removed. The last test downloads the header's issue
 * and removes it after a confirmation.
 */
package se.synenia.media.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import se.synenia.media.reader.activity.StartPageActivity;
import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.database.IssuesDataSource;
import se.synenia.media.reader.database.TitleCache;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.StorageUtils;
import se.synenia.media.reader.widget.startpage.StartPageComponent;
import se.synenia.media.reader.widget.startpage.StartPageView;

/**
 * The start page built from the stand-in's start-page package (issue header, carousels,
 * banner, text), its pull to refresh and a component's download button.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartPageTest extends AppTestCase {
    /**
     * Title 1, issue 1003: the issue that the header's download button fetches in the last test.
     */
    private static final IssueIdentifier LATEST_MORNING_POST = new IssueIdentifier(1, 1003);

    /** The parts of start.json in order: issue-header, carousel, banner, carousel-small, text. */
    private static View part(StartPageActivity activity, int index) {
        // getChildAt returns null for an index out of range, so a missing part shows up as a
        // NullPointerException in the caller.
        return ((ViewGroup) activity.findViewById(R.id.content_layout)).getChildAt(index);
    }

    private static int carouselSize(View carousel) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) carousel.findViewById(R.id.carousel_view)).getAdapter();
        // Returning -1 tells an adapter that is not set yet apart from an empty one, so a wait on
        // a size never passes too early.
        return adapter == null ? -1 : adapter.getItemCount();
    }

    private static boolean hasImage(ImageView view) {
        Drawable drawable = view.getDrawable();
        // A drawable with no positive intrinsic width, such as a plain colour, counts as no image;
        // a loaded bitmap has a positive width.
        return drawable != null && drawable.getIntrinsicWidth() > 0;
    }

    private static StartPageActivity launchAndWaitForIssues() {
        return launchAndWaitForIssues(launch());
    }

    private static StartPageActivity launchAndWaitForIssues(ActivityController<StartPageActivity> controller) {
        StartPageActivity activity = controller.get();
        // All conditions must hold together: the header text and cover, 7 items in the carousel, 3
        // in the small one, and the banner's image. Any part loading late keeps the wait going.
        idleUntil("the issues of the start page", () -> texts(part(activity, 0)).contains("The Morning Post, No. 74.")
                && hasImage(part(activity, 0).findViewById(R.id.thumbnail_image))
                && carouselSize(part(activity, 1)) == 7 && carouselSize(part(activity, 3)) == 3
                && hasImage((ImageView) ((ViewGroup) part(activity, 2)).getChildAt(0)));
        return activity;
    }

    @Test
    public void showsTheServedStartPage() {
        ActivityController<StartPageActivity> controller = launch();
        // The controller is kept so the test can destroy the activity at the end.
        StartPageActivity activity = launchAndWaitForIssues(controller);
        // The header shows the newest issue of title 1 (its cover and its meta), the carousels
        // their titles' issues, newest first.
        assertEquals(List.of("Today's paper", "The Morning Post, No. 74.", "Read"), texts(part(activity, 0)));
        List<String> carousel = texts(part(activity, 1));
        assertEquals(List.of("Latest issues", "All our papers", "The Morning Post\n15 March 2025"),
                carousel.subList(0, 3));
        assertEquals("Business Weekly", texts(part(activity, 3)).get(0));
        assertEquals(List.of("About the app",
                "Read The Morning Post for free. Business Weekly is included in your subscription."), texts(part(activity, 4)));
        // Components inflated without a parent still fill the page's width.
        int width = activity.findViewById(R.id.content_layout).getWidth();
        assertEquals(width, part(activity, 0).findViewById(R.id.header_container).getWidth());
        assertEquals(width, ((ViewGroup) part(activity, 4)).getChildAt(0).getWidth());

        // The carousel shows the parts of the issues; a part opens at its first spread.
        ((RecyclerView) part(activity, 1).findViewById(R.id.carousel_view)).getChildAt(1).performClick();
        Intent[] reader = new Intent[1];
        idleUntil("the reader", () -> (reader[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(10033, reader[0].getIntExtra("arg_spread_id", -1));

        // Once the launcher is gone, so are its components.
        List<StartPageComponent> components = new ArrayList<>(((StartPageView) activity.findViewById(R.id.swipe_to_refresh).getParent().getParent()).getEntries());
        controller.pause().stop().destroy();
        for (StartPageComponent component : components) {
            // The component's class name is the failure message, naming the one still registered.
            assertFalse(component.getClass().getSimpleName(), EventBus.getDefault().isRegistered(component));
        }
    }

    @Test
    public void pullToRefreshFetchesTheIssuesAgain() throws IOException {
        StartPageActivity activity = launchAndWaitForIssues();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_to_refresh);
        // Waiting here makes the later check test that the groups are kept offline, not that they
        // are loaded.
        idleUntil("the title groups", () -> !TitleCache.getGroups(null).isEmpty());
        // Offline, a pull keeps the title groups known, and a download the page can't start
        // tells why.
        setOnline(false);
        // setRefreshing and onRefresh are called by hand, as a pull would; the wait lasts until
        // the page clears the spinner.
        swipe.setRefreshing(true);
        ((StartPageView) swipe.getParent().getParent()).onRefresh();
        idleUntil("the offline refresh", () -> !swipe.isRefreshing());
        part(activity, 0).findViewById(R.id.download_issue_button).performClick();
        // (Robolectric plays the status's fade in and out at once.)
        TextView offlineStatus = activity.findViewById(R.id.offline_status).findViewById(R.id.text);
        // The status view's text switching to the offline message is what shows the refused
        // download.
        idleUntil("the offline status", () -> offlineStatus.getText().toString().equals("No internet connection"));
        assertFalse(TitleCache.getGroups(null).isEmpty());
        setOnline(true);

        // The app forgets an issue; pulling the page down brings it back from the server.
        IssueIdentifier forgotten = new IssueIdentifier(2, 2001);
        IssuesDataSource.removeIssue(forgotten);
        // Reloading title 2 makes the cache reflect the removal from the database, which the null
        // check confirms.
        IssueInfoCache.load(2);
        assertNull(IssueInfoCache.get(forgotten));
        swipe.setRefreshing(true);
        ((StartPageView) swipe.getParent().getParent()).onRefresh();
        // Both conditions are waited for together, so neither is assumed to follow the other.
        idleUntil("the refresh", () -> !swipe.isRefreshing() && IssueInfoCache.get(forgotten) != null);
        // The small carousel shows title 2's issues, so it is back to 3 once the forgotten one
        // returns.
        idleUntil("the carousel", () -> carouselSize(part(activity, 3)) == 3);
    }

    @Test
    public void downloadButtonDownloadsTheIssueAndRemoveAsksFirst() {
        StartPageActivity activity = launchAndWaitForIssues();
        View header = part(activity, 0);
        View download = header.findViewById(R.id.download_issue_button);
        View remove = header.findViewById(R.id.issue_remove_download);
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        // The remove control becoming visible marks the end of the download; the cache and storage
        // are checked after.
        idleUntil("the download", () -> remove.getVisibility() == View.VISIBLE);
        assertTrue(IssueInfoCache.get(LATEST_MORNING_POST).isAvailableOffline());
        assertTrue(StorageUtils.issueExists(LATEST_MORNING_POST));

        remove.performClick();
        // The class check skips any other kind of dialog that happens to be the latest.
        idleUntil("the confirmation", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ok_button).performClick();
        // The download button comes back once the issue is deleted, so the test waits on it before
        // the final checks.
        idleUntil("the deletion", () -> download.getVisibility() == View.VISIBLE);
        assertTrue(!dialog.isShowing() && !IssueInfoCache.get(LATEST_MORNING_POST).isAvailableOffline()
                && !StorageUtils.issueExists(LATEST_MORNING_POST));
    }
}
