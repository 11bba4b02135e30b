/*
 * Produces an Issue for one identifier, first loading it from disk and then, when online,
 * replacing it with the server copy if the request returns one. A disk load that throws deletes
 * the stored issue, so on that run only the network can supply it. The job fails through doFail
 * only when neither source yields an issue, passing the cause recorded by downloadIssue; otherwise
 * it records progress and hands the issue to the success strategy.
 */
package se.synenia.media.reader.job;

import android.util.Log;

import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueProgressRecord;
import se.synenia.media.reader.net.ApiResponse;
import se.synenia.media.reader.net.SyneniaContentApi;
import se.synenia.media.reader.utils.ConnectivityUtils;
import se.synenia.media.reader.utils.StorageUtils;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException;

public class FetchIssueJob extends IssueJob {

    private static final String TAG = FetchIssueJob.class.getSimpleName();

    private IssueIdentifier issueIdentifier;
    private IssueProgressRecord progressRecord;
    private SuccessStrategy<Issue> successStrategy;
    private FailStrategy failStrategy;
    private boolean backgroundCall;
    /**
     * -1 is the generic cause; only a session exception in downloadIssue stores a different value.
     */
    private int downloadFailCause = -1;

    public FetchIssueJob(IssueIdentifier issueIdentifier,
                         IssueProgressRecord progressRecord,
                         Runnable restartJob,
                         SuccessStrategy<Issue> successStrategy,
                         FailStrategy failStrategy,
                         boolean backgroundCall) {
        super(issueIdentifier, restartJob, failStrategy);

        this.issueIdentifier = issueIdentifier;
        this.progressRecord = progressRecord;
        this.successStrategy = successStrategy;
        this.failStrategy = failStrategy;
        this.backgroundCall = backgroundCall;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public boolean onRun() {

        Issue issue = null;
        try {
            // Try to load issue from disk
            issue = StorageUtils.loadIssueFromDisk(mIssueIdentifier);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            StorageUtils.deleteIssue(issueIdentifier);
        }

        // If connected to the internet fetch latest version of the issue
        if (ConnectivityUtils.isConnectedToInternet()) {
            // Reset before each download so a cause from an earlier run is not reported.
            downloadFailCause = -1;
            Issue fetchedIssue = downloadIssue(mIssueIdentifier);
            if (fetchedIssue != null) {
                // A null download keeps the disk copy, so the app continues offline-style even
                // when the request fails.
                issue = fetchedIssue;
            }
        }

        // Fails only when neither disk nor network produced an issue; the download failure cause,
        // if any, is reported here.
        if (issue == null) {
            doFail(downloadFailCause);
            return false;
        }

        progressRecord.setIssueFetched(issueIdentifier);

        successStrategy.invoke(issue);

        return true;
    }

    private Issue downloadIssue(IssueIdentifier issueIdentifier) {

        try {
            ApiResponse<Issue> response = SyneniaContentApi.requestIssue(issueIdentifier, backgroundCall);

            // An unsuccessful response returns null without changing the cause.
            if (response.indicatesSuccess()) {
                return response.getData();
            }

        } catch (JSONRPC2Error e) {
            // The return value is ignored, and the cause stays -1.
            shouldReRunOnThrowable(e);
        } catch (JSONRPC2SessionException networkException) {
            downloadFailCause = networkException.getCauseType();
        } catch (Exception e) {
            downloadFailCause = -1;
        }

        return null;
    }

    @Override
    public String toString() {
        return TAG + ": " + issueIdentifier;
    }
}
