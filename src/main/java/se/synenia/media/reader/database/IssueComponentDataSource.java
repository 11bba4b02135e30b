package se.synenia.media.reader.database;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.synenia.media.reader.event.IssueListsUpdatedEvent;
import se.synenia.media.reader.event.IssuesUpdatedEvent;
import se.synenia.media.reader.job.FetchIssueMetaDataJob;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.model.IssueMetaData;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.TwoArgFunction;

/**
 * Object used by {@link IssueComponent} and its subclasses to query %{see IssueInfo} data.
 * Is quite specialized, see the documentation on each property to understand its role.
 */
public class IssueComponentDataSource {
    // ----------------- Members -------------------------------------------------------------------------------------

    private static final String TAG = "IssueComponentDataSrc";

    // Issues shown by this view
    public List<Integer> titleIds;
    private int issueId;

    // ----------------- Construction --------------------------------------------------------------------------------

    /**
     * Initialize data source component with selection rules for which issues it will query.
     * This constructor initializes the issue specifier to -1 (resolves to most recent issue)
     * @param titleIds  List of title ids to query issues for
     */
    public IssueComponentDataSource(List<Integer> titleIds) {
        // Delegates with -1, which getCurrentIssue treats like 0 because both are <= 0 and resolve
        // to the newest issue across the titles.
        this(titleIds, -1);
    }

    /**
     * Initialize data source component with selection rules for which issues it will query.
     * @param titleIds  List of title ids to query issues for
     * @param issueId   Id of issue that is being viewed or 0 for most recent issue.
     */
    public IssueComponentDataSource(List<Integer> titleIds, int issueId) {
        // A null list becomes an empty list, so loops over titleIds and contains() calls never
        // need a null check.
        this.titleIds = titleIds;
        if (titleIds == null) {
            this.titleIds = new ArrayList<>();
        }
        this.issueId = issueId;
        // Registration happens in the constructor, so every instance stays subscribed until
        // unregisterOnEventBus is called.
        registerOnEventBus();
    }

    // ----------------- Getters -------------------------------------------------------------------------------------

    // -- public getters --------------------------

    /**
     * Get current issue. This method invokes synchronous calls to the database, and will block.
     * @return Issue that is currently being viewed, or the most recent if no issue is selected.
     */
    public IssueInfo getCurrentIssue() {
        // Top issue in this collection based on the specified title ids
        int topIssueId = 0;
        // Any id <= 0 means "most recent". This resolves it once, as the newest issue across all
        // titles, sorted by publication date.
        if (issueId <= 0) {
            IssueInfo topIssue = getIssue(0);
            if (topIssue != null) {
                topIssueId = topIssue.getId();
            }
        }
        // Return issue specified by the title ids / issue id
        IssueInfo currentIssue;
        // Titles are tried in list order and the first cache hit wins. The same id is looked up
        // under every title, so a shared issue id resolves to the earliest title in the list.
        for (int titleId : titleIds) {
            int id = issueId <= 0 ? topIssueId : issueId;
            currentIssue = IssueInfoCache.get(new IssueIdentifier(titleId, id));
            if (currentIssue != null) {
                return currentIssue;
            }
        }
        return null;
    }

    /**
     * Get a list of issues viewable by this component.
     * @return List of issues viewable by this component.
     */
    public List<IssueInfo> getIssues(int offset, int limit) {
        List<IssueInfo> issues = new ArrayList<>();
        for (int titleId : titleIds) {
            // Reloads each title's cache from the database first, so the result reflects persisted
            // rows and not only cached ones.
            IssueInfoCache.load(titleId);
            issues.addAll(IssueInfoCache.getIssueListCopy(titleId));
        }
        if (issues.isEmpty()) {
            return issues;
        }
        // Newest first. Ties keep their merged order because the sort is stable.
        Collections.sort(issues, (issueInfo, otherIssueInfo) ->
                otherIssueInfo.getPublicationDate().compareTo(issueInfo.getPublicationDate()));
        // When offset equals the size, the check passes and subList(size, size) returns an empty
        // list. A larger offset returns a new empty list instead of throwing.
        if (issues.size() < offset) return new ArrayList<>();
        // For example, 10 issues, offset 8 and limit 5 give end 13, clamped to 10, which returns
        // the last two issues.
        int end = limit + offset;
        if (end > issues.size()) end = issues.size();
        // subList is a view backed by the local merged list, not a copy from the cache.
        return issues.subList(offset, end);
    }

    /**
     * Get title ids for titles that this component is showing issues from.
     * @return List of title ids for titles that this component is showing issues from.
     */
    public List<Integer> getTitleIds() {
        return titleIds;
    }

    /**
     * Load issue metadata for a specified issue and notify listeners.
     */
    public void loadMetadata(IssueInfo issueInfo, TwoArgFunction<IssueIdentifier,
            IssueMetaData> callback) {
        // The identifier is read on the calling thread. The fetch and the callback run on a
        // background thread.
        final IssueIdentifier issueIdentifier = issueInfo.getIdentifier();
        Dispatch.async.bg(() -> new FetchIssueMetaDataJob(issueIdentifier, false, callback).run());
    }

    // ----------------- Eventbus subscriptions ----------------------------------------------------------------------

    public synchronized void onEventMainThread(IssueListsUpdatedEvent event) {
        // One IssuesUpdatedEvent is posted at most, on the first matching title, with every issue
        // id from the event.
        for (int titleId : event.getTitleIds()) {
            if (titleIds.contains(titleId)) {
                IssuesUpdatedEvent.post(this, event.getIssueIds());
                return;
            }
        }
    }

    // ----------------- Object management ---------------------------------------------------------------------------

    public void unregisterOnEventBus() {
        try {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not unregister on event bus: " + e.getMessage(), e);
        }
    }

    // ----------------- Private methods -----------------------------------------------------------------------------

    /**
     * Synchronously get an issue.
     * @param issueNumber Issue number determines how many issue to skip from the other.
     *                    If zero is chosen, you get the very first issue.
     * @return The chosen issue.
     */
    private IssueInfo getIssue(int issueNumber) {
        // A limit of 1 makes this the single issue at that position in newest-first order, or null
        // past the end.
        List<IssueInfo> issues = getIssues(issueNumber, 1);
        // Return null if no issues matched the query
        if (issues.isEmpty()) {
            return null;
        }
        // Otherwise, return first found issue
        return issues.get(0);
    }

    /**
     * The isRegistered check keeps registration idempotent. Failures are logged, not rethrown, so
     * construction never fails because of the bus.
     */
    private void registerOnEventBus() {
        try {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not register on event bus: " + e.getMessage(), e);
        }
    }
}
