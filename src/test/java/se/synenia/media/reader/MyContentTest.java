package se.synenia.media.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import se.synenia.media.reader.activity.StartPageActivity;
import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.media.reader.utils.StorageUtils;

/**
 * An issue downloaded through the app shows in the My content tab, where its deletion asks
 * first (ErrorDialogBuilder); a download older than the automatic delete setting is
 * gone from it at the next start.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MyContentTest extends AppTestCase {
    /**
     * Both issues are of title 1. Issue 1003 is the latest one and the first part in the carousel.
     */
    private static final IssueIdentifier LATEST_MORNING_POST = new IssueIdentifier(1, 1003);
    private static final IssueIdentifier EARLIER_MORNING_POST = new IssueIdentifier(1, 1002);

    /**
     * Tab index 2 is My content. The list exists only once the tab has been built.
     */
    private static RecyclerView openMyContent(StartPageActivity activity) {
        ((TabLayout) activity.findViewById(R.id.start_page_tabs)).getTabAt(2).select();
        idleUntil("my content", () -> activity.findViewById(R.id.my_content_list) != null);
        return activity.findViewById(R.id.my_content_list);
    }

    @Test
    public void downloadedIssueIsListedAndDeletedWhenOld() {
        ActivityController<StartPageActivity> controller = launch();
        StartPageActivity activity = controller.get();
        // The first cell of the carousel is the latest issue's first part.
        View carousel = ((ViewGroup) activity.findViewById(R.id.content_layout)).getChildAt(1);
        idleUntil("the carousel", () -> ((RecyclerView) carousel.findViewById(R.id.carousel_view)).getChildCount() > 0);
        ((RecyclerView) carousel.findViewById(R.id.carousel_view)).getChildAt(0).findViewById(R.id.download_issue_button).performClick();
        // A download counts as finished when the cache marks the issue available offline.
        idleUntil("the download", () -> IssueInfoCache.get(LATEST_MORNING_POST).isAvailableOffline());

        RecyclerView list = openMyContent(activity);
        // Entry 0 of the list's texts is the count, and entry 1 is the issue's title.
        idleUntil("the downloaded issue", () -> texts(list).contains("1 downloaded issue"));
        assertEquals("The Morning Post", texts(list).get(1));

        // Deleting asks first; Cancel keeps the issue.
        Dialog before = ShadowDialog.getLatestDialog();
        // Row 1 is the issue's row, because row 0 holds the count.
        list.getChildAt(1).findViewById(R.id.download_button).performClick();
        // Comparing with the dialog shown before keeps an earlier dialog from passing this wait.
        idleUntil("the confirmation", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(List.of("Delete the issue?", "The downloaded issue is removed from this device.", "Cancel", "OK"),
                texts(dialog.getWindow().getDecorView()));
        dialog.findViewById(R.id.cancel_button).performClick();
        idleUntil("the dialog to close", () -> !dialog.isShowing());
        assertTrue(texts(list).contains("1 downloaded issue"));

        // Eight days on, past the default week of the automatic delete, the next start deletes it;
        // an issue that was only read, never downloaded, keeps its files.
        IssueInfoCache.getWriter(LATEST_MORNING_POST).setDownloadedDate(DateTime.now().minusDays(8)).commit();
        // Opening the issue reads it without downloading, which gives an issue that has files but
        // was never downloaded.
        IssueDownloadService.forIssue(EARLIER_MORNING_POST).open();
        idleUntil("the read issue", () -> StorageUtils.issueExists(EARLIER_MORNING_POST));
        // Destroying the activity and launching a new one makes the next start.
        controller.pause().stop().destroy();
        RecyclerView listAgain = openMyContent(launch().get());
        idleUntil("the deletion", () -> texts(listAgain).contains("0 downloaded issues"));
        // The list changes before the files are deleted, so their removal gets its own wait.
        idleUntil("the issue's files to go", () -> !StorageUtils.issueExists(LATEST_MORNING_POST));
        assertTrue(StorageUtils.issueExists(EARLIER_MORNING_POST));
    }
}
