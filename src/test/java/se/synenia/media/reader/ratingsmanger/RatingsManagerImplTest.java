package se.synenia.media.reader.ratingsmanger;

import static org.junit.Assert.assertEquals;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import se.synenia.media.reader.AppTestCase;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.database.IssuesDataSource;
import se.synenia.media.reader.model.AppConfig;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.titlemanager.TitleManagerImpl;

/**
 * J21: the rating prompt is due when at least 4 of the 7 latest issues of one title were read and
 * it was not shown in the last 60 days, and only for the "frequent_publications" rating.
 */
public class RatingsManagerImplTest extends AppTestCase {

    private static IssueInfo storeIssue(int titleId, int id, int day, boolean read) {
        IssueInfo issue = new IssueInfo(titleId, id, DateTime.now(), new LocalDate(2025, 1, day), null);
        issue.getSetter().setRead(read).commit();
        IssuesDataSource.createIssue(issue);
        return issue;
    }

    private static boolean promptDue() {
        return new RatingsManagerImpl(new RatingsStorage(RuntimeEnvironment.getApplication()))
                .shouldShowRatingsDialog().blockingFirst();
    }

    @Test
    public void promptsAfterFourOfTheSevenLatestIssuesOfATitleWereRead() {
        TitleManagerImpl.getInstance().loadTitles().blockingFirst();
        SyneniaReaderApplication.setAppConfig(AppConfig.fromJson("{\"app_rating\":\"frequent_publications\"}"));
        IssuesDataSource.cleanTable();
        try {
            assertRule();
        } finally {
            IssuesDataSource.cleanTable();
        }
    }

    private static void assertRule() {
        // Title 1: the oldest of 8 issues and 3 of the 7 latest are read; title 2: 2 read.
        storeIssue(1, 100, 1, true);
        IssueInfo unread = null;
        for (int i = 1; i <= 7; i++) {
            IssueInfo issue = storeIssue(1, 100 + i, 1 + i, i <= 3);
            unread = i == 4 ? issue : unread;
        }
        storeIssue(2, 200, 1, true);
        storeIssue(2, 201, 2, true);
        assertEquals(false, promptDue());

        unread.getSetter().setRead(true).commit();
        IssuesDataSource.updateIssue(unread);
        assertEquals(true, promptDue());

        new RatingsManagerImpl(new RatingsStorage(RuntimeEnvironment.getApplication())).userMaybeRatedApp();
        assertEquals(false, promptDue());

        new RatingsStorage(RuntimeEnvironment.getApplication()).setLastTimeRateAppShowed(0);
        SyneniaReaderApplication.setAppConfig(AppConfig.fromJson("{\"app_rating\":\"never\"}"));
        assertEquals(false, promptDue());
    }
}
