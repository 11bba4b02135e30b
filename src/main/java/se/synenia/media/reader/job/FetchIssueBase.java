/*
 * Shared base for issue fetch tasks, which can only be constructed while IssueDownloadService
 * reports the same identifier object as the one being fetched. The constructor creates a fresh
 * IssueProgressRecord, asks the subclass for its fail strategy and records whether the cached
 * IssueInfo marks the issue as available offline. checkAccessForIssue asks the content API whether
 * the user may open the issue. Each failure becomes an EventBus event, a fail-strategy call, or a
 * success when a local copy exists. The stopped and success flags are plain fields that callers
 * set and read back.
 */
package se.synenia.media.reader.job;

import android.util.Log;

import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.event.AccessDeniedEvent;
import se.synenia.media.reader.event.ApiTokenNotValidEvent;
import se.synenia.media.reader.event.SubscriptionRequiredEvent;
import se.synenia.media.reader.event.TrialPeriodExpiredEvent;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.model.IssueProgressRecord;
import se.synenia.media.reader.net.SyneniaContentApi;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.thread.Task;
import se.synenia.media.reader.utils.FileUtility;
import se.synenia.media.reader.utils.StorageUtils;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException;

public abstract class FetchIssueBase implements Task {

    public static final String TAG = FetchIssueBase.class.getSimpleName();

    private final IssueIdentifier issueIdentifier;
    private final IssueProgressRecord progressRecord;
    private final Runnable restart;
    private final FailStrategy failStrategy;
    private final boolean availableOffline;

    private boolean stopped = false;
    private boolean success = false;

    public FetchIssueBase(IssueIdentifier issueIdentifier, Runnable restart) {

        // Compared with !=, so an equal but separate IssueIdentifier object also throws.
        if (IssueDownloadService.getFetchingIdentifier() != issueIdentifier) {
            throw new IllegalStateException("Only IssueDownloadService may create instances of FetchCompleteIssueJob");
        }

        this.issueIdentifier = issueIdentifier;
        this.restart = restart;
        // createFailStrategy runs inside this constructor, before any field initialisers of the
        // subclass have run.
        this.failStrategy = createFailStrategy();
        progressRecord = new IssueProgressRecord(issueIdentifier);

        IssueInfo issueInfo = IssueInfoCache.get(issueIdentifier);
        // Read once here; later cache changes are not seen by this instance.
        this.availableOffline = issueInfo != null && issueInfo.isAvailableOffline();
    }

    public abstract FailStrategy createFailStrategy();

    public boolean checkAccessForIssue() {

        try {
            // Check if user has access to the issue
            SyneniaContentApi.requestIssueHasAccess(issueIdentifier.getIssueId());
            return true;

        } catch (JSONRPC2Error e) {
            success = false;
            // Each listed code posts its own event carrying the restart runnable; access denial
            // uses a plain post while the others are sticky. Codes not listed post nothing and
            // only return false.
            switch (e.getCode()) {
                case -32009: {
                    EventBus.getDefault().postSticky(new ApiTokenNotValidEvent(issueIdentifier, restart));
                    break;
                }
                case -32002:
                case -32001: {
                    EventBus.getDefault().post(new AccessDeniedEvent(issueIdentifier, e.getMessage(), restart));
                    break;
                }
                case -32006: {
                    EventBus.getDefault().postSticky(new SubscriptionRequiredEvent(issueIdentifier, e.getMessage(), restart));
                    break;
                }
                case -32005: {
                    EventBus.getDefault().postSticky(new TrialPeriodExpiredEvent(issueIdentifier, e.getMessage(), restart));
                    break;
                }
            }
        } catch (JSONRPC2SessionException e) {
            // A session failure still counts as success when the issue is marked available offline
            // or issue.json exists in its directory. The fail strategy runs with the exception's
            // cause type only when neither holds, in which case the error is logged twice.
            if (availableOffline ||
                    FileUtility.filesExist(StorageUtils.getIssueDir(issueIdentifier), "issue.json")) {
                success = true;
            } else {
                success = false;
                Log.e(TAG, e.getMessage(), e);
                failStrategy.invoke(e.getCauseType());
            }
            Log.e(TAG, e.getMessage(), e);
        } catch (Exception e) {
            success = false;
            Log.e(TAG, e.getMessage(), e);
            // Any other exception reports cause -1.
            failStrategy.invoke(-1);
        }
        return success;
    }

    @Override
    public boolean completedSuccessfully() {
        // Starts false and changes only in the catch branches of checkAccessForIssue or through
        // setSuccess.
        return success;
    }

    public boolean isStopped() {
        return stopped;
    }

    @Override
    public void stop() {
        stopped = true;
    }

    public IssueIdentifier getIssueIdentifier() {
        return issueIdentifier;
    }

    public IssueProgressRecord getProgressRecord() {
        return progressRecord;
    }

    public FailStrategy getFailStrategy() {
        return failStrategy;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
