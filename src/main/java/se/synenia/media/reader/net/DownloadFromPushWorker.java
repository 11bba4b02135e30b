/*
 * Runs as a WorkManager task whose input data carries sent_time, title_id and issue_id. It
 * downloads that issue in the background when at least one title is selected for offline reading.
 * doWork ends the work as failed after too many attempts or when the message is more than a day
 * old. Otherwise it creates the shared notification builder, then blocks its worker thread on a
 * Semaphore while SyneniaIssueManager downloads asynchronously and answers through callbacks.
 * Issues already read or available offline go through downloadSingleIssue, all others through
 * downloadBundle. A step-by-step log is saved to Preferences. Apart from the two early exits,
 * every path without a successful download returns retry.
 */
package se.synenia.media.reader.net;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.ArticleReaderActivity;
import se.synenia.media.reader.activity.StartPageActivity;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.automaticdownloadmanager.AutomaticDownloadManagerImpl;
import se.synenia.media.reader.automaticdownloadmanager.storage.AutomaticDownloadPreferenceStorage;
import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.database.TitleCache;
import se.synenia.media.reader.issuemanager.IssueManager;
import se.synenia.media.reader.issuemanager.SyneniaIssueManager;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.model.ReadingMode;
import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.replica.ReplicaActivity;
import se.synenia.media.reader.service.NotificationUtils;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.StorageUtils;

public class DownloadFromPushWorker extends Worker {
    private final String TAG = getClass().getSimpleName();

    /**
     * Input data keys. TITLE_ID and ISSUE_ID also name the extras on the intent that opens the
     * downloaded issue.
     */
    public static final String SENT_TIME = "sent_time";
    public static final String TITLE_ID = "title_id";
    public static final String ISSUE_ID = "issue_id";

    /**
     * Compared with getRunAttemptCount, which starts at 0, so the download is tried at most five
     * times; the run with count 5 returns failure at once.
     */
    private static final int MAX_RETRY_ATTEMPTS = 4;

    private IssueManager issueManager = SyneniaIssueManager.getInstance();
    /**
     * Null until doWork creates it. Every notification helper uses it, so none of them may run
     * before that point in doWork.
     */
    private NotificationCompat.Builder builder = null;

    private void cancelDownloadingNotification() {
        NotificationUtils.cancelDownloadNotification(getApplicationContext());
    }

    /**
     * Starts an asynchronous download and parks the calling thread on a zero-permit semaphore
     * until onFail or onDownloaded releases it. The one-element array lets the anonymous callback
     * pass its result back, since captured locals must be effectively final. Here the downloading
     * notification appears only when the manager reports onDownloadStarted, and progress callbacks
     * update it.
     */
    private boolean downloadBundle(StringBuilder logStringBuilder, final IssueIdentifier issueIdentifier) throws InterruptedException {
        final Semaphore semaphore = new Semaphore(0);
        final boolean[] resultSuccess = {false};
        logStringBuilder.append(" Starting download of bundle.");
        issueManager.downloadIssue(issueIdentifier, new IssueManager.DownloadIssueCallback() {
            @Override
            public void onFail(IssueInfo issueInfo) {
                logStringBuilder.append(" Failed downloading bundle.");
                cancelDownloadingNotification();
                resultSuccess[0] = false;
                semaphore.release();
            }

            @Override
            public void onDownloaded(IssueIdentifier[] downloadedIssues) {
                logStringBuilder.append(" Downloading bundle successfully completed.");
                // The finished notification is built before the title is recorded in Preferences.
                updateDownloadingNotification(issueIdentifier);
                Preferences.setDownloadedTitles(issueIdentifier.getTitleId());
                resultSuccess[0] = true;
                semaphore.release();
            }

            @Override
            public void onDownloadStarted() {
                showDownloadingNotification();
            }

            @Override
            public void onDownloadProgress(int progress) {
                updateProgressNotification(progress);
            }
        }, true);

        // Wait until onDownloaded or onFailed is called
        semaphore.acquire();
        // resultSuccess is read only after acquire returns, so it holds the value set by the
        // callback that released the permit.
        boolean success = resultSuccess[0];
        return (success);
    }

    /**
     * Uses the same wait pattern as downloadBundle, but the downloading notification is shown up
     * front and progress callbacks are ignored, so the bar is never advanced. If downloadIssue
     * itself throws, the catch releases the permit, so acquire returns at once with the result
     * still false.
     */
    private boolean downloadSingleIssue(StringBuilder logStringBuilder, final IssueIdentifier issueIdentifier) throws InterruptedException {
        final Semaphore semaphore = new Semaphore(0);
        final boolean[] resultSuccess = {false};

        try {
            showDownloadingNotification();
            logStringBuilder.append(" Starting standard download.");
            issueManager.downloadIssue(issueIdentifier, new IssueManager.DownloadIssueCallback() {
                @Override
                public void onFail(IssueInfo issueInfo) {
                    cancelDownloadingNotification();
                    resultSuccess[0] = false;
                    semaphore.release();
                }

                @Override
                public void onDownloaded(IssueIdentifier[] downloadedIssues) {
                    updateDownloadingNotification(issueIdentifier);
                    Preferences.setDownloadedTitles(issueIdentifier.getTitleId());
                    resultSuccess[0] = true;
                    semaphore.release();
                }

                @Override
                public void onDownloadStarted() {

                }

                @Override
                public void onDownloadProgress(int progress) {

                }
            }, true);

        } catch (Exception e) {
            logStringBuilder.append(" Failed getting standard issue.");
            Log.d(TAG, "Could not download issue", e);
            cancelDownloadingNotification();
            semaphore.release();
        }

        // Wait until onDownloaded or onFailed is called
        semaphore.acquire();
        boolean success = resultSuccess[0];
        return (success);
    }

    /**
     * A missing sent_time reads as 0, which isOldPushMessage treats as older than a day, so such
     * work fails at once.
     */
    private long getSentTimeMillis() {
        return getInputData().getLong(SENT_TIME, 0);
    }

    /**
     * For example, a message sent 25 hours ago gives sent plus 24 hours earlier than now, so it
     * counts as old; one sent 23 hours ago does not.
     */
    private boolean isOldPushMessage() {
        return getSentTimeMillis() + TimeUnit.DAYS.toMillis(1) < System.currentTimeMillis();
    }

    public DownloadFromPushWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * If building the large icon fails, the error is logged and the notification is still shown,
     * just without that icon.
     */
    private void showDownloadingNotification() {
        builder.setSmallIcon(R.drawable.ic_notification);
        try {
            NotificationUtils notificationUtils = new NotificationUtils();
            Bitmap bm = notificationUtils.getNotificationBitmap(getApplicationContext());
            builder.setLargeIcon(bm);
        } catch (Exception e) {
            Log.d(TAG, "Failed to create large notification icon", e);
        }

        builder.setContentText(getApplicationContext().getString(R.string.issue_downloading))
                .setProgress(65536, 0, false)
                .setAutoCancel(true);

        NotificationUtils.showDownloadNotification(getApplicationContext(), builder);
    }

    /**
     * Turns the shared builder into the finished notification. It opens the issue in the HTML
     * article reader or the replica viewer according to the stored reading mode. It falls back to
     * the start page when the issue cannot be loaded from disk or loading throws.
     */
    private void updateDownloadingNotification(IssueIdentifier downloadedIssue) {
        PendingIntent pendingResultIntent = null;
        try {
            Issue downloadedIssueObj = StorageUtils.loadIssueFromDisk(downloadedIssue);
            if (downloadedIssueObj != null) {
                Intent resultIntent;
                if (downloadedIssueObj.getReadingMode() == ReadingMode.HTML) {
                    resultIntent = new Intent(getApplicationContext(), ArticleReaderActivity.class);
                } else {
                    resultIntent = new Intent(getApplicationContext(), ReplicaActivity.class);
                }

                resultIntent.putExtra(DownloadFromPushWorker.TITLE_ID, downloadedIssue.getTitleId());
                resultIntent.putExtra(DownloadFromPushWorker.ISSUE_ID, downloadedIssue.getIssueId());
                if (SyneniaReaderApplication.getCurrentActivity() != null) { // If app is in foreground open the activity on top, else open a new one.
                    pendingResultIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
                    stackBuilder.addNextIntent(resultIntent);
                    pendingResultIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Issue did not exsist in storage after download", e);
        }
        // May be null; the text chosen below then leaves out the title name.
        Title downloadedTitle = TitleCache.getTitle(downloadedIssue.getTitleId());

        builder.setSmallIcon(R.drawable.ic_notification);
        try {
            NotificationUtils notificationUtils = new NotificationUtils();
            Bitmap bm = notificationUtils.getNotificationBitmap(getApplicationContext());
            builder.setLargeIcon(bm);
        } catch (Exception e) {
            Log.d(TAG, "Failed to create large notification icon", e);
        }
        // A progress of 0 out of 0 removes the progress bar from the now finished notification.
        builder.setContentTitle(getApplicationContext().getString(R.string.download_finished_title))
                .setProgress(0, 0, false);

        if (pendingResultIntent == null) { // Could not find issue, send to launchpage
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    getApplicationContext(),
                    0,
                    new Intent(getApplicationContext(), StartPageActivity.class),
                    0);
            pendingResultIntent = pendingIntent;
        }

        builder.setContentIntent(pendingResultIntent);
        // An empty list selects the single-title text. Otherwise the text names this title
        // together with the list size; for example, three stored entries give a count of 3.
        List<Integer> downloadedTitles = Preferences.getDownloadedTitles();

        if (downloadedTitle != null) {
            if (downloadedTitles.isEmpty()) {
                builder.setContentText(getApplicationContext().getString(
                        R.string.download_finished_text_with_title, downloadedTitle.getName()));
            } else {
                builder.setContentText(getApplicationContext().getString(
                        R.string.download_finished_text_with_title_multiple, downloadedTitle.getName(), downloadedTitles.size()));
            }
        } else {
            builder.setContentText(getApplicationContext().getString(R.string.download_finished_text));
        }

        NotificationUtils.showDownloadNotification(getApplicationContext(), builder);
    }

    private void updateProgressNotification(int progress) {
        // Progress is shown against a maximum of 100, reusing the same builder.
        builder.setProgress(100, progress, false);
        NotificationUtils.showDownloadNotification(getApplicationContext(), builder);
    }

    @Override
    @NonNull
    public Result doWork() {
        if (getRunAttemptCount() > MAX_RETRY_ATTEMPTS) {
            return Result.failure();
        }

        if (isOldPushMessage()) {
            return Result.failure();
        }

        // Created only after both early exits, so the helpers called below always find a builder.
        builder = new NotificationCompat.Builder(getApplicationContext(), "from_silent_push");

        // Log for debugging purposes
        StringBuilder progressStringBuilder = new StringBuilder();
        progressStringBuilder.append("Starting work ");
        progressStringBuilder.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()));

        // Only check if there are any titles added for auto download before checking data.
        if (new AutomaticDownloadManagerImpl(new AutomaticDownloadPreferenceStorage()).getOfflineTitles().isEmpty()){
            progressStringBuilder.append(" No titles selected.");
        } else {
            // Fetch data and initiate download
            String firstTitleId = getInputData().getString(TITLE_ID);
            String firstIssueId = getInputData().getString(ISSUE_ID);
            // Both ids must be present; if either is missing, nothing is downloaded.
            if (firstTitleId != null && firstIssueId != null) {
                progressStringBuilder.append("title_id: ");
                progressStringBuilder.append(firstTitleId);
                progressStringBuilder.append(" issue_id: ");
                progressStringBuilder.append(firstIssueId);

                final IssueIdentifier issueIdentifier = new IssueIdentifier(firstTitleId, firstIssueId);
                // IssueInfoCache may return null for an issue not known locally. That case takes
                // the bundle path, the same as a known issue that is neither offline nor read.
                final IssueInfo issueInfo = IssueInfoCache.get(issueIdentifier);

                Semaphore downloadingSemaphore = new Semaphore(0);

                boolean success = false;
                try {
                    if (issueInfo != null && (issueInfo.isAvailableOffline() || issueInfo.isRead())) { // Special case for when this issue has already been downloaded/bought
                        success = downloadSingleIssue(progressStringBuilder, issueIdentifier);
                    } else if (issueInfo != null) {
                        success = downloadBundle(progressStringBuilder, issueIdentifier);
                    } else {
                        success = downloadBundle(progressStringBuilder, issueIdentifier);
                    }
                } catch (InterruptedException e) {
                    // An interruption while waiting leaves success false, so the work returns
                    // retry.
                    Log.e(TAG, "Download semaphore.acquire() interrupted", e);
                }
                Preferences.setBackgroundDownloadProgressLog(progressStringBuilder.toString());
                return (success) ? Result.success() : Result.retry();
            } else {
                progressStringBuilder.append("title_id or issue_id is null.");
            }
        }

        // Reached when no title is selected for offline reading or an id is missing. The log is
        // saved and retry is returned, still subject to the attempt and age limits checked at the
        // top.
        Preferences.setBackgroundDownloadProgressLog(progressStringBuilder.toString());
        return Result.retry();
    }
}
