/*
 * Runs work tied to one issue and turns any failure into an issue-level failure: the issue's
 * cached info is flagged as a failed request, and an error code is passed to the supplied fail
 * strategy. JSON-RPC errors with known server codes become events on the event bus. Each event
 * carries the issue identifier and the restart runnable, so a listener can retry.
 * shouldReRunOnThrowable returns false in every path, so Job.run never loops here, and an
 * InterruptedException skips the reporting entirely.
 */
package se.synenia.media.reader.job;

import android.util.Log;

import java.io.IOException;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.event.AccessDeniedEvent;
import se.synenia.media.reader.event.ApiTokenNotValidEvent;
import se.synenia.media.reader.event.SubscriptionRequiredEvent;
import se.synenia.media.reader.event.TrialPeriodExpiredEvent;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.thread.EventBus;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException;

public abstract class IssueJob extends Job {

    private final Runnable mRestart;
    private final FailStrategy mFailStrategy;
    public final IssueIdentifier mIssueIdentifier;

    /**
     * The restart runnable is never run by this class; it is only handed to the events posted on
     * JSON-RPC errors.
     */
    public IssueJob(IssueIdentifier issueIdentifier, Runnable restart, FailStrategy failStrategy) {
        mIssueIdentifier = issueIdentifier;
        mRestart = restart;
        mFailStrategy = failStrategy;
    }

    /**
     * The fail strategy sits in finally, so it still runs when the cache write throws; that
     * exception then propagates after the strategy returns.
     */
    public void doFail(int errorCode) {
        try {
            IssueInfoCache.getWriter(mIssueIdentifier).setFailedRequest(true).commit();
        } finally {
            mFailStrategy.invoke(errorCode);
        }
    }

    public abstract String getTag();

    @Override
    public String toString() {
        return getTag() + " " + mIssueIdentifier.toString();
    }

    @Override
    public boolean shouldReRunOnThrowable(Throwable throwable) {
        Log.d(getTag(), throwable.getMessage(), throwable);
        // Interruption counts as cancellation: no failed flag is written and the fail strategy is
        // not called.
        if (throwable instanceof InterruptedException) {
            return false;
        }
        // Stays -1 unless a JSONRPC2SessionException supplies its cause type, e.g. NETWORK_EXCEPTION.
        int errorCode = -1;
        String errorString = SyneniaReaderApplication.getInstance().getString(R.string.toastmsg_request_failed);
        if (throwable instanceof IOException) {
            Log.d(getTag(), "IOException");
        } else if (throwable instanceof JSONRPC2Error) {
            Log.d(getTag(), "JSONRPC2Error");
            JSONRPC2Error jsonRpcException = (JSONRPC2Error) throwable;
            // JSON-RPC error codes are only used to pick the event; the fail code stays -1
            int rpcCode = jsonRpcException.getCode();
            // Only these codes post an event: -32009 posts a token event, -32001 and -32002 post
            // access denied, -32005 posts trial expired and -32006 posts subscription required.
            // Any other code posts nothing but still fails with code -1.
            switch(rpcCode) {
                case -32009:
                    EventBus.getDefault().postSticky(new ApiTokenNotValidEvent(mIssueIdentifier, mRestart));
                    break;
                case -32002:
                case -32001:
                    EventBus.getDefault().post(new AccessDeniedEvent(mIssueIdentifier, jsonRpcException.getMessage(), mRestart));
                    break;
                case -32005:
                    EventBus.getDefault().postSticky(new TrialPeriodExpiredEvent(mIssueIdentifier, jsonRpcException.getMessage(), mRestart));
                    break;
                case -32006:
                    EventBus.getDefault().postSticky(new SubscriptionRequiredEvent(mIssueIdentifier, jsonRpcException.getMessage(), mRestart));
                    break;
            }
        } else if (throwable instanceof JSONRPC2SessionException) {
            JSONRPC2SessionException requestException = (JSONRPC2SessionException) throwable;
            errorCode = requestException.getCauseType();
        }
        IssueInfoCache.getWriter(mIssueIdentifier).setFailedRequest(true).commit();
        doFail(errorCode);
        // Any retry is left to listeners of the posted events, which hold mRestart.
        return false;
    }
}
