/*
 * Auto-deletes downloaded issues for the given titles once their download date is older than the
 * configured number of days. Each matching issue has its pending download cancelled, its files
 * removed and its cached download flags reset, followed by a DELETED update through
 * IssueInfoCache.
 */
package se.synenia.media.reader.job;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.event.IssueUpdatedEvent;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.StorageUtils;

public class DeleteOldIssuesJob extends Job {
    private static final String TAG = DeleteOldIssuesJob.class.getSimpleName();

    /**
     * Stored as given, not copied.
     */
    private final List<Integer> mTitleIds;

    public DeleteOldIssuesJob(List<Integer> titleIds) {
        mTitleIds = titleIds;
    }

    /**
     * Same reset steps as DeleteIssueJob, applied to an issue already taken from the cache.
     */
    private void deleteIssue(IssueInfo issue) {
        IssueIdentifier identifier = issue.getIdentifier();
        IssueDownloadService.cancelJob(identifier);
        StorageUtils.deleteIssue(identifier);

        issue.getSetter()
                .setDownloadedDate(null)
                .setTextDownloaded(false)
                .setMediaDownloaded(false)
                .setFailedRequest(false)
                .setAvailableOffline(false)
                .commit();
        IssueInfoCache.update(issue, IssueUpdatedEvent.Action.DELETED, true);
    }

    @Override
    public boolean onRun() {
        int days = Preferences.getAutoDeleteDays();
        // A setting of -1 turns auto-delete off; the job then returns false without reading the
        // cache.
        if (days == -1) {
            return false;
        }

        List<IssueInfo> issues = new ArrayList<>();
        IssueInfoCache.getIssues(mTitleIds, issues);

        // Example: with 7 days, an issue downloaded 8 days ago lies before the cutoff and is
        // deleted, while one downloaded 6 days ago is kept; isAfter is strict, so an issue at
        // exactly the cutoff is kept too.
        DateTime deleteBefore = DateTime.now().minusDays(days);

        for (IssueInfo issue : issues) {
            DateTime downloadDate = issue.getDownloadedDate();
            // Issues without a download date are skipped, as they are not downloaded or are
            // still downloading.
            if (downloadDate != null && deleteBefore.isAfter(downloadDate)) {
                deleteIssue(issue);
            }
        }

        return true;
    }

    @Override
    public String toString() {
        // For titles 3 and 5 this yields "DeleteOldIssuesJob(3, 5)"; an empty list gives
        // "DeleteOldIssuesJob()".
        String str = TAG + "(";
        boolean first = true;
        for (int titleId : mTitleIds) {
            if (!first) str += ", ";
            first = false;
            str += titleId;

        }
        return str + ")";
    }
}
