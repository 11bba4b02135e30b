/*
 * onRun reads metadata from disk. Unless onlyReadCached is set or the device is offline, it then
 * posts a request through ApiRequestHandler that rereads the disk copy and waits for the first
 * network response. Results reach subclasses only through onFetched or onFailed posted on the main
 * queue. onRun itself always returns true. onFailed comes either from the offline path with
 * nothing on disk or from shouldReRunOnThrowable.
 */
package se.synenia.media.reader.job;

import se.synenia.media.reader.issuemanager.SyneniaIssueManager;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueMetaData;
import se.synenia.media.reader.net.ApiResponse;
import se.synenia.media.reader.net.apiRequestHandle.ApiRequestHandler;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.utils.ConnectivityUtils;
import se.synenia.media.reader.utils.StorageUtils;

import unnamed.DefaultLogger;
import unnamed.Logger;

/**
 * Represents a Job where an attempt is made to find any {@link IssueMetaData} for a given {@code issueIdentifier}
 * <p>
 * Will ALWAYS try to fetch the data from disk in order to satisfy a more immediate need
 * <p>
 * Any subsequently fetched results will supersede the on-disk versions, whichever they are.
 */
public abstract class FetchIssueMetaJob extends Job {

    private static final String TAG = FetchIssueMetaJob.class.getSimpleName();
    private final Logger logger = new DefaultLogger();
    private IssueIdentifier issueIdentifier;
    private boolean onlyReadCached;

    public FetchIssueMetaJob(IssueIdentifier issueIdentifier, boolean onlyReadCached) {
        this.issueIdentifier = issueIdentifier;
        this.onlyReadCached = onlyReadCached;
    }

    public abstract void onFetched(IssueIdentifier issueIdentifier,
                                   IssueMetaData issueMetaData, boolean online);

    public abstract void onFailed(IssueIdentifier issueIdentifier,
                                  Throwable error);

    private boolean loadFromDisk() {
        try {
            IssueMetaData issueMetaData = StorageUtils.loadIssueMetaFromDisk(issueIdentifier);

            if (issueMetaData != null) {
                // Disk results are delivered with the online flag false.
                Dispatch.async.main(() -> onFetched(issueIdentifier, issueMetaData, false));
                return true;
            }
        } catch (Exception e) {
            // Swallow exception and return false
        }

        return false;
    }

    @Override
    public boolean onRun() {
        boolean success = loadFromDisk();

        // When onlyReadCached is set, connectivity is not even checked.
        boolean connectedToInternet = !onlyReadCached && ConnectivityUtils.isConnectedToInternet();

        if (connectedToInternet) {
            ApiRequestHandler.postRequest(() -> {
                try {
                    // The posted task reads disk again, so disk metadata can arrive twice before
                    // the network result.
                    IssueMetaData issueMetaData = StorageUtils.loadIssueMetaFromDisk(issueIdentifier);

                    if (issueMetaData != null) {
                        Dispatch.async.main(() -> onFetched(issueIdentifier, issueMetaData, false));
                    }

                    ApiResponse<IssueMetaData> response =
                            SyneniaIssueManager.getInstance().requestIssueMetaData(issueIdentifier).blockingFirst();

                    if (response.indicatesSuccess()) {
                        Dispatch.async.main(() -> onFetched(issueIdentifier, response.getData(), true));
                    } else {
                        // A failed response is only logged; onFailed is not called, even when disk
                        // had nothing.
                        logger.log(TAG, "Failed to fetch issue meta", response.error);
                    }
                } catch (Exception e) {
                    logger.log(TAG, e.getMessage(), e);
                }
            });
        } else if (!success) {
            // Only reached when no request is posted and the disk load found nothing.
            Dispatch.async.main(() -> onFailed(issueIdentifier, null));
        }

        return true;
    }

    @Override
    public boolean shouldReRunOnThrowable(Throwable t) {
        // Reports the throwable to the subclass and answers false.
        Dispatch.async.main(() -> onFailed(issueIdentifier, t));
        return false;
    }

    @Override
    public String toString() {
        return TAG + ": " + issueIdentifier;
    }
}
