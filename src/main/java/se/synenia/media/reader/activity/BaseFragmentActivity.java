/*
 * Base activity that gives each screen a background worker thread and common handling of app-wide
 * events. The thread is created and started in onCreate and stopped in onDestroy;
 * postToActivityThread, prioritizeJobs and removeFromActivityThread reach it and do nothing when
 * it is absent. The instance listens on two event buses: the "activity" bus from onCreate to
 * onDestroy, and the default bus only between onStart and onStop. Events are handled on the main
 * thread: an invalid token logs out, a new issue version offers a snackbar link, a shared URL
 * opens a chooser, and some job or request failures show a message. The application's current
 * activity is set on create and resume, and cleared on destroy only if it still points here.
 */
package se.synenia.media.reader.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;

import org.joda.time.LocalDate;

import se.synenia.media.reader.R;
import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.event.ApiTokenNotValidEvent;
import se.synenia.media.reader.event.IssueUpdatedEvent;
import se.synenia.media.reader.event.SharingUrlEvent;
import se.synenia.media.reader.event.error.CriticalErrorEvent;
import se.synenia.media.reader.event.net.RequestFailedEvent;
import se.synenia.media.reader.job.FetchTitlesJob;
import se.synenia.media.reader.net.authorization.AuthorityFactory;
import se.synenia.media.reader.replica.renderer.TileJob;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.thread.JobFilter;
import se.synenia.media.reader.thread.WorkerThread;
import se.synenia.media.reader.utils.SnackBarHelper;
import se.synenia.media.reader.utils.analytics.Analytics;

import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

/**
 * Base class for activities.
 * Provides a Scope for binding dependencies to, as well
 * handles listening to events and common behaviour.
 */
public abstract class BaseFragmentActivity extends AppCompatActivity {
    private static final String TAG = BaseFragmentActivity.class.getSimpleName();
    /**
     * Lifecycle-bound scope that subclasses can pass to autodispose so their subscriptions end
     * with the activity's lifecycle.
     */
    public AndroidLifecycleScopeProvider scope = AndroidLifecycleScopeProvider.from(this);

    /**
     * Null before onCreate and after onDestroy, which is why every helper checks it first.
     */
    private ActivityThread activityThread = null;

    /**
     * ActivityThread is a thread that is tied to the lifetime of the activity.
     */
    public static class ActivityThread {
        private final WorkerThread mThread;

        public ActivityThread(String name) {
            // The init and finit hooks are left empty; this subclass only supplies the job queue.
            mThread = new WorkerThread(name) {
                @Override
                public void init() { }
                @Override
                public void finit() { }
            };
        }

        public void startThread() {
            mThread.startThread();
        }

        public void stopThread() {
            // Any TileJob handed to this callback while stopping is cancelled; other job types get
            // no action.
            mThread.stopThread(job -> {
                if (job instanceof TileJob) {
                    ((TileJob) job).cancel();
                }
            });
        }

        public void post(Runnable job) {
            // Appends to the end of the queue, so jobs posted this way run in the order they were
            // posted.
            mThread.addLast(job);
        }

        public void prioritize(JobFilter filter) {
            mThread.prioritize(filter);
        }

        public void removeJobs(JobFilter filter, WorkerThread.OnJobRemovedListener onJobRemovedListener) {
            mThread.remove(filter, onJobRemovedListener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new instance starts with a null field, so this only matters if onCreate runs again on
        // the same instance.
        if (activityThread != null) {
            activityThread.stopThread();
            activityThread = null;
        }
        // Named after the concrete subclass, so a subclass called ReaderActivity gets a thread
        // named "ReaderActivityThread".
        activityThread = new ActivityThread(getClass().getSimpleName() + "Thread");
        activityThread.startThread();

        SyneniaReaderApplication.setCurrentActivity(this);
        // The returned instance is not kept; the call only makes sure analytics is set up for this
        // context.
        FirebaseAnalytics.getInstance(this);

        EventBus.get("activity").register(this);
    }

    @Override
    public void onDestroy() {
        if (activityThread != null) {
            activityThread.stopThread();
            activityThread = null;
        }
        // Clears the reference only if no other activity has replaced it in the meantime, so a
        // newer screen is not lost.
        if (SyneniaReaderApplication.getCurrentActivity() == this) {
            SyneniaReaderApplication.setCurrentActivity(null);
        }

        EventBus.get("activity").unregister(this);

        super.onDestroy();
    }

    public void onEventMainThread(ApiTokenNotValidEvent event) {
        AuthorityFactory.getAuthority().logout();
        Analytics.sendNoAccessTokenInvalid(this);
    }

    public void onEventMainThread(IssueUpdatedEvent event) {
        // isBefore is strict: if today is the 10th the cutoff is the 8th, so an issue dated the
        // 8th still shows the snackbar and one dated the 7th does not.
        LocalDate twoDaysAgo = LocalDate.now().minusDays(2);

        if (event.mAction == IssueUpdatedEvent.Action.NEW_VERSION_EXISTS) {
            // Expects the cache to hold an entry for the issue named in the event.
            LocalDate publicationDate = IssueInfoCache.get(event.mIssueIdentifier).getPublicationDate();
            if (publicationDate.isBefore(twoDaysAgo)) {
                return;
            }
            // Formats the date in the default locale's date style before putting it into the
            // message.
            String date = DateFormat.getDateInstance().format(publicationDate.toDate());
            String message = String.format(getString(R.string.toastmsg_issue_new_version), date);
            String visitMessage = getString(R.string.toastbtn_read);
            // The action opens the issue and logs that it was opened from the snackbar.
            SnackBarHelper.showSnackBarWithAction(message, visitMessage, () -> {
                IssueDownloadService.forIssue(event.mIssueIdentifier).open();
                Analytics.sendIssueOpen(this.getApplicationContext(), event.mIssueIdentifier, "snackbar", "notification");
            });
        }
    }

    public void onEventMainThread(SharingUrlEvent event) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, event.getUrl());
        startActivity(Intent.createChooser(shareIntent, getString(R.string.sharing_hint)));
    }

    public void onEventMainThread(CriticalErrorEvent event) {
        // Only errors sent by the title-fetching job are shown, and only for the two reasons
        // handled here; all other senders and reasons are ignored.
        if (event.mSender == FetchTitlesJob.class) {
            int resourceId = 0;
            if (FetchTitlesJob.ErrorReason.WRITING_TO_FILE_FAILED.equals(event.mReason)) {
                resourceId = R.string.toastmsg_failed_writing_to_file;
            } else if (FetchTitlesJob.ErrorReason.FILE_NOT_FOUND.equals(event.mReason)) {
                resourceId = R.string.toastmsg_file_not_found;
            } else {
                return;
            }
            SnackBarHelper.showSnackBar(getString(resourceId));
        }
    }

    /**
     * Every failed request shows the same no-connection message, whatever the actual cause.
     */
    public void onEventMainThread(RequestFailedEvent event) {
        String message = getString(R.string.toastmsg_no_internet_connection);
        SnackBarHelper.showSnackBar(message);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Set before the superclass runs, so code reached from super.onResume already sees this
        // activity as current.
        SyneniaReaderApplication.setCurrentActivity(this);
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The check stops a second registration when onStart runs again without an onStop in
        // between.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Returns false when there is no thread, so the caller knows the job was not queued.
     */
    public boolean postToActivityThread(Runnable runnable) {
        if (activityThread != null) {
            activityThread.post(runnable);
            return true;
        }
        return false;
    }

    public void prioritizeJobs(JobFilter filter) {
        if (activityThread != null) {
            activityThread.prioritize(filter);
        }
    }

    public void removeFromActivityThread(JobFilter filter, WorkerThread.OnJobRemovedListener onJobRemovedListener) {
        if (activityThread != null) {
            activityThread.removeJobs(filter, onJobRemovedListener);
        }
    }
}
