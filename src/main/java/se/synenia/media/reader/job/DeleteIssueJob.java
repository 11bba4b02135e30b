/*
 * Removes a downloaded issue's files and resets its cached download state, announcing the deletion
 * with an IssueUpdatedEvent. onRun cancels any pending download, deletes the files, then either
 * updates the cached IssueInfo or, when nothing is cached, posts the event directly;
 * shouldReRunOnThrowable reports failure and never requests a rerun.
 */
package se.synenia.media.reader.job;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.event.IssueUpdatedEvent;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.StorageUtils;

public class DeleteIssueJob extends Job {
    private static final String TAG = DeleteIssueJob.class.getSimpleName();
    private IssueIdentifier issueIdentifier;

    public DeleteIssueJob(IssueIdentifier issueIdentifier) {
        this.issueIdentifier = issueIdentifier;
    }

    @Override
    public boolean onRun() {
        // Without readable storage, nothing is cancelled or deleted and onRun returns false.
        if (!StorageUtils.isStorageReadable()) {
            Log.e(TAG, "No external storage available", new Exception());
            return false;
        }

        IssueDownloadService.cancelJob(issueIdentifier);

        StorageUtils.deleteIssue(issueIdentifier);

        IssueInfo issueInfo = IssueInfoCache.get(issueIdentifier);
        if (issueInfo != null) {
            // Every download flag is reset and committed before the cache update, so the DELETED
            // update carries the cleared state.
            issueInfo.getSetter()
                    .setDownloadedDate(null)
                    .setTextDownloaded(false)
                    .setMediaDownloaded(false)
                    .setFailedRequest(false)
                    .setAvailableOffline(false)
                    .commit();
            IssueInfoCache.update(issueInfo, IssueUpdatedEvent.Action.DELETED, true);
        } else {
            // For an uncached issue, the DELETED event is posted only when some subscriber listens
            // for IssueUpdatedEvent.
            if (EventBus.getDefault().hasSubscriberForEvent(IssueUpdatedEvent.class)) {
                EventBus.getDefault()
                        .post(new IssueUpdatedEvent(issueIdentifier, IssueUpdatedEvent.Action.DELETED, true));
            }
        }

        return true;
    }

    @Override
    public boolean shouldReRunOnThrowable(Throwable throwable) {
        // Failures post DELETED with the flag false; the job returns false for every throwable.
        if (throwable instanceof FileNotFoundException) {
            EventBus.getDefault()
                    .post(new IssueUpdatedEvent(issueIdentifier, IssueUpdatedEvent.Action.DELETED, false));
        }
        if (throwable instanceof IOException) {
            EventBus.getDefault()
                    .post(new IssueUpdatedEvent(issueIdentifier, IssueUpdatedEvent.Action.DELETED, false));
        }
        return false;
    }

    @Override
    public String toString() {
        return TAG + " " + issueIdentifier.toString();
    }
}
