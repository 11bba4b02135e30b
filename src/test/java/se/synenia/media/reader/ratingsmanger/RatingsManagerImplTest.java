package se.synenia.media.reader.ratingsmanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import se.synenia.media.reader.AppTestCase;
import se.synenia.media.reader.activity.StartPageActivity;
import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.database.IssuesDataSource;
import se.synenia.media.reader.model.IssueInfo;

/**
 * As the launcher resumes, it offers to rate the app once at least 4 of the 7 latest issues
 * of one title were read, and not again within 60 days (the server's config asks for the
 * "frequent_publications" rating).
 */
public class RatingsManagerImplTest extends AppTestCase {

    /**
     * The issue is published on the given day of one fixed month, so a higher day means a newer
     * issue.
     */
    private static IssueInfo storeIssue(int titleId, int id, int day, boolean read) {
        IssueInfo issue = new IssueInfo(titleId, id, DateTime.now(), new LocalDate(2026, 1, day), null);
        issue.getSetter().setRead(read).commit();
        IssuesDataSource.createIssue(issue);
        return issue;
    }

    /** Resumes the launcher and returns the dialog shown last once the rating check is done. */
    private static Dialog resume(ActivityController<StartPageActivity> controller) {
        controller.pause().resume();
        // This waits half a second of real time, since the dialog can appear after resume()
        // returns.
        long checked = System.currentTimeMillis() + 500;
        idleUntil("the rating check", () -> System.currentTimeMillis() > checked);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void launcherOffersTheRatingAfterFourOfTheSevenLatestIssuesOfATitleWereRead() {
        ActivityController<StartPageActivity> controller = launch();
        try {
            assertRule(controller);
        } finally {
            // The issue lists are kept for the whole process; the next test starts without these.
            IssuesDataSource.cleanTable();
            // Reloading after the table is cleared leaves titles 1 and 2 with no issues for the
            // next test.
            IssueInfoCache.load(1);
            IssueInfoCache.load(2);
        }
    }

    private static void assertRule(ActivityController<StartPageActivity> controller) {        // Title 1: the oldest of 8 issues and 3 of the 7 latest are read; title 2: 2 read.
        storeIssue(1, 100, 1, true);
        IssueInfo unread = null;
        for (int i = 1; i <= 7; i++) {
            // Days 2 to 8 are title 1's 7 latest issues. The first three are read, and the fourth
            // is kept to be read later.
            IssueInfo issue = storeIssue(1, 100 + i, 1 + i, i <= 3);
            unread = i == 4 ? issue : unread;
        }
        storeIssue(2, 200, 1, true);
        storeIssue(2, 201, 2, true);
        // Title 1 has 4 read issues, but only 3 among its latest 7, and title 2 has 2 read. So no
        // prompt is shown.
        assertSame(null, resume(controller));

        // With this one, 4 of the 7 latest are read.
        unread.getSetter().setRead(true).commit();
        IssuesDataSource.updateIssue(unread);
        Dialog prompt = resume(controller);
        assertTrue(texts(prompt.getWindow().getDecorView()).contains("Rate the app"));
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted before the store intent is read.
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("market://details?id=se.synenia.media.reader", store.getDataString());

        // Offered once, it waits 60 days.
        assertSame(prompt, resume(controller));
    }
}
