package se.synenia.media.reader.job;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.synenia.media.reader.api.jsonrpc.archive.IssueCollectionResult;
import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.event.net.NoInternetConnectionEvent;
import se.synenia.media.reader.issuemanager.IssueManager;
import se.synenia.media.reader.issuemanager.SyneniaIssueManager;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.net.ApiResponse;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.thread.EventBus;

import com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException;

/**
 * Fetches the latest issues for several titles into IssueInfoCache and reports per-title results
 * through onDone on the main queue.
 */
public abstract class FetchIssueListsJob implements Runnable {

    public static final int DEFAULT_LIMIT = 15;
    private static final String TAG = FetchIssueListsJob.class.getSimpleName();

    private List<Integer> titles = new ArrayList<>();
    private List<Integer> fetched = new ArrayList<>();
    private List<Integer> unchanged = new ArrayList<>();
    private Map<List<Integer>, Exception> errors = new HashMap<>();
    private final IssueManager issueManager = SyneniaIssueManager.getInstance();
    private int limit;
    private List<Integer> issueIds;
    private boolean collection;
    private boolean reportOfflineException = false;
    /**
     * Constructs a job that fetches a list of the currently latest {@code limit} issues
     * for each of the {@code titles}.
     * <p>
     * <b>{@link FetchIssueListsJob#onDone(List, List, Map)} is guaranteed to be called on the main queue.</b>
     *
     * @param titles List of titleIds to query for issues.
     * @param limit  The number of issues to fetch per {@code titleId}
     * @param from   Issue ids passed on with the request
     */

    public FetchIssueListsJob(List<Integer> titles, int limit, List<Integer> from) {
        this(titles, limit, from, false);
    }

    /**
     * Constructs a job that fetches a list of the currently latest {@code limit} issues
     * for each of the {@code titles}.
     * <p>
     * <b>{@link FetchIssueListsJob#onDone(List, List, Map)} is guaranteed to be called on the main queue.</b>
     *
     * @param titles List of titleIds to query for issues.
     * @param limit  The number of issues to fetch per {@code titleId}
     * @param from   Issue ids passed on with the request
     */
    public FetchIssueListsJob(List<Integer> titles, int limit, List<Integer> from, boolean collection) {
        this(titles, limit, from, collection, false);
    }
    /**
     * Constructs a job that fetches a list of the currently latest {@code limit} issues
     * for each of the {@code titles}.
     * <p>
     * <b>{@link FetchIssueListsJob#onDone(List, List, Map)} is guaranteed to be called on the main queue.</b>
     *
     * @param titles List of titleIds to query for issues.
     * @param limit  The number of issues to fetch per {@code titleId}
     * @param from   Issue ids passed on with the request
     * @param collection request an collection
     */
    public FetchIssueListsJob(List<Integer> titles, int limit, List<Integer> from, boolean collection, boolean reportOfflineException) {
        if (titles != null) {
            this.titles.addAll(titles);
        }
        // A limit of 0 means the default of 15.
        this.limit = DEFAULT_LIMIT;
        if (limit != 0) {
            this.limit = limit;
        }
        // A single non-positive id counts as no ids. collection and reportOfflineException are
        // only set when ids are given, so without ids they stay false and requests get a null
        // issueIds.
        if (from != null
                && !(from.size() == 1 && (from.get(0) <= 0))) {
            this.issueIds = from;
            this.collection = collection;
            this.reportOfflineException = reportOfflineException;
        }
    }

    /**
     * Will be called on the main queue when the job is finished
     *
     * @param fetched   A list of titleIds that have had completely fresh data fetched into the {@link IssueInfoCache}
     * @param unchanged A list of titleIds that didn't have any fresh data and may have outdated issues
     * @param errors    A list of errors keyed by the titleIds that caused them
     */
    public abstract void onDone(List<Integer> fetched, List<Integer> unchanged, Map<List<Integer>, Exception> errors);

    @Override
    public void run() {
        // issueIds is non-null whenever collection is true, but a collection is only requested
        // when that list is empty.
        if (collection && issueIds.isEmpty()) {
            fetchCollection(titles);
        } else {
            for (Integer titleId : titles) {
                fetch(titleId);
            }
        }
        // The result lists are handed to onDone by reference after all requests on this thread
        // have finished.
        Dispatch.async.main(() -> onDone(fetched, unchanged, errors));
    }

    private boolean fetch(Integer titleId) {
        try {
            ApiResponse<List<IssueInfo>> result =
                    issueManager.requestLatestIssues(titleId, limit, issueIds);
            // A response without success adds the title to no list, including errors.
            if (result.indicatesSuccess()) {

                // The cache reports whether the data differed, which decides fetched versus
                // unchanged.
                if (IssueInfoCache.update(titleId, result.getData())) {
                    fetched.add(titleId);
                } else {
                    unchanged.add(titleId);
                }
                return true;
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            List<Integer> titleIdList = new ArrayList<>();
            titleIdList.add(titleId);
            errors.put(titleIdList, e);
        }

        return false;
    }

    private boolean fetchCollection(List<Integer> titleIds) {
        try {
            ApiResponse<IssueCollectionResult> result = SyneniaIssueManager.getInstance()
                    .requestIssueCollection(titleIds, limit);
            if (result.indicatesSuccess()) {
                List<IssueInfo> fetchedIssues = result.getData().getIssues();
                for (Integer titleId : titleIds) {
                    List<IssueInfo> forThisTitleId = new ArrayList<>();
                    for (IssueInfo issueInfo : fetchedIssues) {
                        // Compares Integer with int, so titleId is unboxed and compared by value.
                        if (issueInfo.getTitleId() == titleId) {
                            forThisTitleId.add(issueInfo);
                        }
                    }

                    // Titles with no matching issues still update the cache with an empty list.
                    if (IssueInfoCache.update(titleId, forThisTitleId)) {
                        fetched.add(titleId);
                    } else {
                        unchanged.add(titleId);
                    }
                }

                return true;
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // One error entry is keyed by the whole title list, because a single request covered
            // all of them.
            errors.put(titleIds, e);
            if (reportOfflineException && e instanceof JSONRPC2SessionException) {
                // Only network error code 1 posts the no-connection event.
                if (((JSONRPC2SessionException) e).getCauseType() == JSONRPC2SessionException.NETWORK_EXCEPTION) {
                    EventBus.getDefault().post(NoInternetConnectionEvent.autoDetermineCause());
                }
            }
        }

        return false;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
