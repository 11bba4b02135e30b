/*
 * Keeps one in-memory list of IssueInfo per title id, loaded from IssuesDataSource and written
 * back through it. Static methods reach a title's cache through getCache, which builds and loads a
 * cache on first use and stores it in a shared SparseArray guarded by a read-write lock. Instance
 * methods synchronize on the cache object while they read or replace its list. A single-issue
 * update reconciles the cached entry with its database row and then may post an IssueUpdatedEvent.
 * A list update writes to the database first and then reloads the caches of the titles involved.
 */
package se.synenia.media.reader.database;

import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.joda.time.LocalDate;

import se.synenia.media.reader.event.IssueUpdatedEvent;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.ArrayUtils;

public class IssueInfoCache {
    // ----------------- Members -------------------------------------------------------------------------------------

    private static final String TAG = "IssueInfoCache";
    /**
     * Maps a title id to its cache; getCache reads it under the read lock and inserts under the
     * write lock.
     */
    private static final SparseArray<IssueInfoCache> cacheTable = new SparseArray<>();
    /**
     * Lets lookups of different titles run at once while an insert into cacheTable runs alone.
     */
    private static ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

    /**
     * Title whose rows load() reads and whose id updateIssues forces onto every issue in a batch.
     */
    private Integer titleId;
    /**
     * load() replaces this with the database rows, newest publication date first; doUpdate appends
     * unseen issues at the end, so that order holds only until the next append.
     */
    private List<IssueInfo> issueList = new ArrayList<>();

    // ----------------- Constructors --------------------------------------------------------------------------------

    private IssueInfoCache(Integer titleId) {
        this.titleId = titleId;
    }

    // ----------------- Private methods -----------------------------------------------------------------------------

    private synchronized void doUpdate(IssueInfo issueInfo) {
        if (issueInfo == null) {
            return;
        }

        final IssueIdentifier identifier = issueInfo.getIdentifier();

        // The cache is searched by issue id alone, because every entry already belongs to this
        // title, while the database lookup needs the full title-and-issue identifier.
        IssueInfo cachedIssue = getByIssueId(identifier.getIssueId());
        IssueInfo persistedIssue = IssuesDataSource.getIssue(identifier);

        // If either side is missing, the issue is inserted into the database when it has no row
        // there, and updated otherwise. A
        // cached-but-unpersisted issue is overwritten in place, not duplicated.
        if (cachedIssue == null || persistedIssue == null) {
            if (cachedIssue == null) {
                issueList.add(issueInfo);
            } else {
                cachedIssue.set(issueInfo);
            }
            if (persistedIssue == null) {
                IssuesDataSource.createIssue(issueInfo);
            } else {
                IssuesDataSource.updateIssue(issueInfo);
            }
        } else {
            // Both sides exist: changed fields are copied into the cached object and saved. When
            // differs reports no change, the write is skipped only if issueInfo is a separate
            // object, so passing the cached instance itself after editing it still writes it to
            // the database.
            if (cachedIssue.differs(issueInfo)) {
                cachedIssue.set(issueInfo);
            } else if (cachedIssue != issueInfo) {
                return;
            }
            IssuesDataSource.updateIssue(cachedIssue);
        }
    }

    private boolean doUpdate(List<IssueInfo> issues) {
        // updateIssues returns true if it inserted or updated at least one row, and it posts its
        // own events on the way.
        boolean changed = IssuesDataSource.updateIssues(this.titleId, issues);
        // If changed, refresh the IssueInfoCaches of any affected titles.
        if (changed) {
            // Reloads each distinct title id found in the batch, so the cache matches the rows
            // that were just written.
            syncCacheWithDatabase(new HashSet<>(ArrayUtils.convert(issues, IssueInfo::getTitleId)));
        }
        return changed;
    }

    /**
     * Holds this cache's monitor for the whole walk, so load or doUpdate on the same cache waits
     * until every callback has returned.
     */
    private synchronized void forEachIssue(IssueCallback runnable) {
        for (IssueInfo issue : issueList) {
            runnable.onIssue(issue);
        }
    }

    /**
     * An index outside 0..size-1 yields null instead of throwing.
     */
    private synchronized IssueInfo get(int index) {
        if (index >= 0 && index < issueList.size()) {
            return issueList.get(index);
        }
        return null;
    }

    private synchronized IssueInfo getByIssueId(int issueId) {
        for (IssueInfo info : issueList) {
            if (issueId == info.getIdentifier().getIssueId()) {
                return info;
            }
        }
        return null;
    }

    private synchronized IssueInfo getByPublicationDate(LocalDate date) {
        for (IssueInfo issueInfo : issueList) {
            if (date.equals(issueInfo.getPublicationDate())) {
                return issueInfo;
            }
        }
        return null;
    }

    /**
     * On a miss the cache is built and loaded outside any lock and only then stored under the
     * write lock. Two threads that miss at the same time each build and load their own cache; the
     * later put wins, and each thread returns the instance it built.
     */
    public static IssueInfoCache getCache(int titleId) {

        IssueInfoCache cache;
        try {
            rwLock.readLock().lock();
            cache = cacheTable.get(titleId);
        } finally {
            rwLock.readLock().unlock();
        }

        if (cache == null) {
            cache = new IssueInfoCache(titleId).load();
            try {
                rwLock.writeLock().lock();
                cacheTable.put(titleId, cache);
            } finally {
                rwLock.writeLock().unlock();
            }
        }
        return cache;
    }

    /**
     * The new list holds the same IssueInfo objects as the cache, so callers may reorder or trim
     * it, but edits to its elements reach the cached issues.
     */
    private List<IssueInfo> issueListCopy() {
        ArrayList<IssueInfo> issueList = new ArrayList<>();
        getIssues(issueList);
        return issueList;
    }

    /**
     * Appends rather than replaces, so callers can collect several titles into one list; a null
     * target is ignored.
     */
    private synchronized void getIssues(List<IssueInfo> issueList) {
        if (issueList == null) {
            return;
        }

        issueList.addAll(this.issueList);
    }

    public synchronized IssueInfoCache load() {
        issueList = IssuesDataSource.getAllIssues(this.titleId);
        return this;
    }

    /**
     * A cache that already exists reloads in place; a missing one is created by getCache, which
     * loads it while doing so.
     */
    private void syncCacheWithDatabase(Set<Integer> titleIds) {
        for (int titleId : titleIds) {
            IssueInfoCache cache = cacheTable.get(titleId);
            if (cache != null) {
                cache.load();
            } else {
                getCache(titleId);
            }
        }
    }

    public synchronized boolean isEmpty() {
        return this.issueList.isEmpty();
    }

    public synchronized int size() {
        return issueList.size();
    }

    // ----------------- Public methods ------------------------------------------------------------------------------

    public static IssueInfo get(int titleId, int index) {
        // Gives a new IssueInfo instance built from the entry at that position in the list's
        // current order.
        return new IssueInfo(getCache(titleId).get(index));
    }

    /**
     * Returns null for a null identifier or an issue id not in the title's list; a found issue
     * comes back as a new IssueInfo instance, not as the cached object.
     */
    public static IssueInfo get(IssueIdentifier identifier) {
        if (identifier == null) {
            return null;
        }

        final IssueInfoCache cache = getCache(identifier.getTitleId());

        if (cache == null) {
            return null;
        }

        final IssueInfo issue = cache.getByIssueId(identifier.getIssueId());

        if (issue == null) {
            return null;
        }

        return new IssueInfo(issue);
    }

    /**
     * Retrieve a list of downloaded issues
     * @return A List of IssueInfo
     */
    public static List<IssueInfo> getDownloadedIssues() {
        return IssuesDataSource.getAllDownloadedIssues();
    }

    /**
     * Unlike the no-argument version, this reads the in-memory caches of the given titles instead
     * of querying the database, keeping only issues that report isAvailableOffline.
     */
    public static List<IssueInfo> getDownloadedIssues(List<Integer> titleIds) {
        List<IssueInfo> downloadedIssues = new ArrayList<>();
        List<IssueInfo> titleIssues = IssueInfoCache.getTitleIssues(titleIds);
        for (IssueInfo issue : titleIssues) {
            if (issue.isAvailableOffline())
                downloadedIssues.add(issue);
        }
        return downloadedIssues;
    }

    public static List<IssueInfo> getIssueListCopy(Integer titleId) {
        IssueInfoCache cache = getCache(titleId);
        if (cache == null) return new ArrayList<>();
        return cache.issueListCopy();
    }

    public static void getIssues(List<Integer> titleIdList, List<IssueInfo> issueList) {
        for (int titleId : titleIdList) {
            getCache(titleId).getIssues(issueList);
        }
    }

    /**
     * Adds at most one issue per title, the first entry in that title's list whose publication
     * date equals pubDate; titles without a match add nothing.
     */
    public static void getIssuesByPublicationDate(List<Integer> titleIds, LocalDate pubDate,
                                                  List<IssueInfo> result) {
        for (Integer titleId : titleIds) {
            IssueInfoCache cache = IssueInfoCache.getCache(titleId);
            if (cache == null) {
                continue;
            }
            IssueInfo issue = cache.getByPublicationDate(pubDate);
            if (issue == null) {
                continue;
            }
            result.add(issue);
        }
    }

    /**
     * Each title is reloaded from the database before it is read. Dates are gathered in a set and
     * sorted ascending, so a publication date shared by two titles appears only once.
     */
    public static LocalDate[] getSortedPublicationDateList(List<Integer> titleIds) {
        Set<LocalDate> publicationDateSet = new HashSet<>();

        for (int titleId : titleIds) {
            IssueInfoCache cache = IssueInfoCache.getCache(titleId).load();
            if (cache.isEmpty()) {
                Log.w(TAG, "IssueInfoCache(title = " + titleId + "): Empty issue list!");
            }
            cache.forEachIssue(issue -> publicationDateSet.add(issue.getPublicationDate()));
        }

        LocalDate[] publicationDateList = publicationDateSet.toArray(new LocalDate[0]);
        Arrays.sort(publicationDateList);
        return publicationDateList;
    }

    public static List<IssueInfo> getTitleIssues(List<Integer> titleIdList) {
        ArrayList<IssueInfo> titleIssues = new ArrayList<>();
        for (Integer titleId : titleIdList) {
            getCache(titleId).getIssues(titleIssues);
        }
        return titleIssues;
    }

    /**
     * An unknown identifier still yields a Writer, built with a null issue.
     */
    public static IssueInfo.Writer getWriter(IssueIdentifier identifier) {
        final IssueInfo issue = get(identifier);
        if (issue == null) {
            return new IssueInfo.Writer(null);
        }
        return issue.getWriter();
    }

    public static boolean isEmpty(int titleId) {
        return getCache(titleId).isEmpty();
    }

    /**
     * Forces a fresh database read even if the title's cache already exists.
     */
    public static IssueInfoCache load(int titleId) {
        return IssueInfoCache.getCache(titleId).load();
    }

    public static int size(int titleId) {
        return getCache(titleId).size();
    }

    public static void update(IssueInfo issueInfo) {
        update(issueInfo, IssueUpdatedEvent.Action.UPDATED, true);
    }


    /**
     * The cache chosen is the one for the issue's own title id. The sticky event is posted only
     * while some subscriber for IssueUpdatedEvent is registered.
     */
    public static void update(IssueInfo issueInfo, IssueUpdatedEvent.Action action, boolean updateBookmarks) {
        if (issueInfo == null) {
            return;
        }

        getCache(issueInfo.getIdentifier().getTitleId()).doUpdate(issueInfo);

        if (EventBus.getDefault().hasSubscriberForEvent(IssueUpdatedEvent.class)) {
            EventBus.getDefault().postSticky(new IssueUpdatedEvent(issueInfo.getIdentifier(), action, updateBookmarks));
        }
    }

    public static boolean update(int titleId, List<IssueInfo> issues) {
        return getCache(titleId).doUpdate(issues);
    }

    /**
     * Callback that forEachIssue invokes once per cached issue while it holds the cache's lock.
     */
    public interface IssueCallback {
        void onIssue(IssueInfo issue);
    }

}
