/*
 * Tracks weighted download progress for one main issue plus any issues inserted into it, keeping
 * one IssueEntrySet per issue identifier. Each set weighs four fixed text pieces (1, 2, 1 and 4,
 * totalling 8) and weighs each media item by the size given when it is registered under its
 * checksum. The public methods synchronize on the record and most of them reach a set through
 * onEntrySet. onEntrySet posts an IssueProgressUpdateEvent whenever the callback reports a change.
 * getProgress blends the text percentage at 10% and the media percentage at 90% across all sets.
 */
package se.synenia.media.reader.model;

import java.util.HashMap;
import java.util.Map;

import se.synenia.media.reader.event.IssueProgressUpdateEvent;
import se.synenia.media.reader.thread.EventBus;

/**
 * Tracks the download progress of an issue and of any issues inserted into it.
 * Every downloaded piece is weighted by its size, kept per issue.
 * Pieces are:
 * - Issue
 * - Articles
 * - Templates
 * - Media
 */
public class IssueProgressRecord {
    private static final String TAG = IssueProgressRecord.class.getSimpleName();

    public static class IssueEntry extends Entry {
        public IssueEntry(int size) {
            super(size);
        }
    }

    public static class ArticlesEntry extends Entry {
        public ArticlesEntry(int size) {
            super(size);
        }
    }

    public static class TemplateInfoEntry extends Entry {
        public TemplateInfoEntry(int size) {
            super(size);
        }
    }

    public static class TemplateDataEntry extends Entry {
        public TemplateDataEntry(int size) {
            super(size);
        }
    }

    public static class MediaEntry extends Entry {
        /**
         * Key under which the entry is stored in its set's media map.
         */
        public final String mChecksum;

        public MediaEntry(String checksum, int size) {
            super(size);
            mChecksum = checksum;
        }
    }

    /**
     * Base for every weighted piece: mSize is its weight in the progress sums, and mOpened marks
     * it as fetched. In the shown code mOpened is only ever set to true, never back to false.
     */
    public abstract static class Entry {
        public int mSize;
        public boolean mOpened = false;

        public Entry(int size) {
            mSize = size;
        }
    }

    /**
     * Per-issue bookkeeping. It is a non-static inner class, so each instance belongs to an
     * enclosing IssueProgressRecord.
     */
    public class IssueEntrySet {
        public final IssueEntry mIssueEntry;
        public final ArticlesEntry mArticlesEntry;
        public final TemplateInfoEntry mTemplateInfoEntry;
        public final TemplateDataEntry mTemplateDataEntry;
        public final HashMap<String, MediaEntry> mMediaEntries;
        public int mTotalMediaSize;
        public final int mTotalTextSize;

        /**
         * The text weights sum to 8, so template data alone is half of the text progress and the
         * issue piece is one eighth.
         */
        public IssueEntrySet() {
            mIssueEntry = new IssueEntry(1);
            mArticlesEntry = new ArticlesEntry(2);
            mTemplateInfoEntry = new TemplateInfoEntry(1);
            mTemplateDataEntry = new TemplateDataEntry(4);
            mMediaEntries = new HashMap<>();
            mTotalMediaSize = 0;
            // Fixed at construction because the four text weights never change.
            mTotalTextSize = mIssueEntry.mSize + mArticlesEntry.mSize + mTemplateInfoEntry.mSize + mTemplateDataEntry.mSize;
        }

        /**
         * A checksum that is already registered is ignored, even with a different size. The first
         * size stays, and the total never counts one checksum twice.
         */
        public void addMediaEntry(String checksum, int size) {
            MediaEntry mediaEntry = mMediaEntries.get(checksum);
            if (mediaEntry != null) {
                return;
            }
            mediaEntry = new MediaEntry(checksum, size);
            mMediaEntries.put(checksum, mediaEntry);
            mTotalMediaSize += size;
        }

        /**
         * Recomputed on every call by walking all media entries and summing the sizes of the
         * opened ones.
         */
        public int getFetchedMediaSize() {
            int sum = 0;
            for (MediaEntry entry : mMediaEntries.values()) {
                if (entry.mOpened) {
                    sum += entry.mSize;
                }
            }
            return sum;
        }

        public int getFetchedTextSize() {
            int sum = 0;
            if (mIssueEntry.mOpened) sum += mIssueEntry.mSize;
            if (mArticlesEntry.mOpened) sum += mArticlesEntry.mSize;
            if (mTemplateInfoEntry.mOpened) sum += mTemplateInfoEntry.mSize;
            if (mTemplateDataEntry.mOpened) sum += mTemplateDataEntry.mSize;
            return sum;
        }

        public int getTotalMediaSize() {
            return mTotalMediaSize;
        }

        public int getTotalTextSize() {
            return mTotalTextSize;
        }

        /**
         * An unregistered checksum reports false rather than failing.
         */
        public boolean isMediaFetched(String checksum) {
            MediaEntry mediaEntry = mMediaEntries.get(checksum);
            if (mediaEntry == null) {
                return false;
            }
            return mediaEntry.mOpened;
        }

        /**
         * Returns true only on the first false-to-true transition, so repeated calls do not cause
         * repeated progress events. The other text setters follow the same rule.
         */
        public boolean setArticlesFetched() {
            boolean changed = !mArticlesEntry.mOpened;
            mArticlesEntry.mOpened = true;
            return changed;
        }

        public boolean setIssueFetched() {
            boolean changed = !mIssueEntry.mOpened;
            mIssueEntry.mOpened = true;
            return changed;
        }

        /**
         * A checksum never passed to addMediaEntry returns false and marks nothing, so media must
         * be registered before it can count as fetched.
         */
        public boolean setMediaFetched(String checksum) {
            MediaEntry mediaEntry = mMediaEntries.get(checksum);
            if (mediaEntry != null) {
                boolean changed = !mediaEntry.mOpened;
                mediaEntry.mOpened = true;
                return changed;
            }
            return false;
        }

        public boolean setTemplateDataFetched() {
            boolean changed = !mTemplateDataEntry.mOpened;
            mTemplateDataEntry.mOpened = true;
            return changed;
        }

        public boolean setTemplateInfoFetched() {
            boolean changed = !mTemplateInfoEntry.mOpened;
            mTemplateInfoEntry.mOpened = true;
            return changed;
        }
    }

    /**
     * Callback interface to manipulate entry giving access to the entry set for the issue identified by id.
     * If the callback returns true, a progress update will be generated.
     */
    public interface EntrySetCallback {
        /**
         * Returning true tells onEntrySet to post a progress event; returning false posts nothing.
         */
        public boolean invoke(IssueEntrySet issueEntrySet);
    }

    /**
     * The two weights add up to 1.0, which keeps the blended result within 0 to 100.
     */
    private static final float MEDIA_PROGRESS_WEIGHT = 0.90f;
    private static final float TEXT_PROGRESS_WEIGHT = 0.1f;

    private final IssueIdentifier mIssueIdentifier;

    /**
     * Holds the main issue's set from construction onward; addInsertedIssue adds further sets.
     */
    private final Map<IssueIdentifier, IssueEntrySet> mIssueEntries;

    public IssueProgressRecord(IssueIdentifier issueIdentifier) {
        mIssueEntries = new HashMap<>();
        mIssueIdentifier = issueIdentifier;
        IssueEntrySet issueEntrySet = new IssueEntrySet();
        mIssueEntries.put(mIssueIdentifier, issueEntrySet);
    }

    /**
     * These four aggregators sum the matching per-set values across all issues, so inserted issues
     * count the same as the main one.
     */
    private int getFetchedMediaSize() {
        int sum = 0;
        for (IssueEntrySet issueEntrySet : mIssueEntries.values()) {
            sum += issueEntrySet.getFetchedMediaSize();
        }
        return sum;
    }

    private int getFetchedTextSize() {
        int sum = 0;
        for (IssueEntrySet issueEntrySet : mIssueEntries.values()) {
            sum += issueEntrySet.getFetchedTextSize();
        }
        return sum;
    }

    private int getTotalMediaSize() {
        int sum = 0;
        for (IssueEntrySet issueEntrySet : mIssueEntries.values()) {
            sum += issueEntrySet.getTotalMediaSize();
        }
        return sum;
    }

    private int getTotalTextSize() {
        int sum = 0;
        for (IssueEntrySet issueEntrySet : mIssueEntries.values()) {
            sum += issueEntrySet.getTotalTextSize();
        }
        return sum;
    }

    /**
     * An unknown identifier returns false without running the callback. Both the callback and the
     * event post run while the record's lock is held, and the lock is re-entrant when called from
     * the synchronized public methods.
     */
    private synchronized boolean onEntrySet(IssueIdentifier issueIdentifier, EntrySetCallback callback) {
        IssueEntrySet issueEntrySet = mIssueEntries.get(issueIdentifier);
        if (issueEntrySet == null) {
            return false;
        }
        boolean progressUpdated = callback.invoke(issueEntrySet);

        if (progressUpdated) {
            postEvent();
            return true;
        }
        return false;
    }

    /**
     * Skips building an event when no subscriber is registered. The event always carries the main
     * issue's identifier, even when the change happened in an inserted issue.
     */
    private void postEvent() {
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.hasSubscriberForEvent(IssueProgressUpdateEvent.class)) {
            eventBus.post(new IssueProgressUpdateEvent(mIssueIdentifier, this));
        }
    }

    /**
     * A total of zero or less gives 0 instead of dividing by zero; for example, with no media
     * registered the media share contributes nothing. Otherwise 3 of 8 gives 37.5.
     */
    private double toPercentage(int size, int totalSize) {
        if (totalSize <= 0) {
            return 0;
        }
        return ((double) size * 100.0) / (double) totalSize;
    }

    /**
     * Re-adding a known identifier keeps the existing set and the progress already recorded in it.
     */
    public synchronized void addInsertedIssue(IssueIdentifier issueIdentifier) {
        if (!mIssueEntries.containsKey(issueIdentifier)) {
            IssueEntrySet appended = new IssueEntrySet();
            mIssueEntries.put(issueIdentifier, appended);
        }
    }

    /**
     * Add size for a new media item. If already added, it is ignored. Never yields a progress update.
     */
    public synchronized void addMediaEntry(IssueIdentifier issueIdentifier, String checksum, int contentLength) {
        // The callback always returns false, so no event is posted. The total still grows, though,
        // which can lower the percentage the next time getProgress is read.
        onEntrySet(issueIdentifier, issueEntrySet -> {
            issueEntrySet.addMediaEntry(checksum, contentLength);
            return false;
        });
    }

    /**
     * Get actual progress as a percentage.
     *
     * @return 0-100
     */
    public synchronized int getProgress() {
        // Example: text 4 of 8 (50%) and media 300 of 1000 (30%) give about 5 + 27 = 32. Math.ceil
        // rounds any fractional part up.
        int fetchedTextSize = getFetchedTextSize();
        int fetchedMediaSize = getFetchedMediaSize();
        int totalTextSize = getTotalTextSize();
        int totalMediaSize = getTotalMediaSize();
        double progress = (toPercentage(fetchedTextSize, totalTextSize) * TEXT_PROGRESS_WEIGHT) + (toPercentage(fetchedMediaSize, totalMediaSize) * MEDIA_PROGRESS_WEIGHT);
        return (int) Math.ceil(progress);
    }

    /**
     * Because this goes through onEntrySet, a true answer also posts a progress event. An unknown
     * issue answers false.
     */
    public synchronized boolean isMediaFetched(IssueIdentifier issueIdentifier, String checksum) {
        return onEntrySet(issueIdentifier, issueEntrySet -> issueEntrySet.isMediaFetched(checksum));
    }

    /**
     * Marks only the four text pieces of every set, never media. It calls the sets directly rather
     * than through onEntrySet, so no event is posted.
     */
    public synchronized void setAllFetched() {
        for (IssueEntrySet issueEntrySet : mIssueEntries.values()) {
            issueEntrySet.setIssueFetched();
            issueEntrySet.setArticlesFetched();
            issueEntrySet.setTemplateInfoFetched();
            issueEntrySet.setTemplateDataFetched();
        }
    }

    /**
     * The boolean from onEntrySet is dropped here and in the other setters. An event is posted
     * only when the piece actually changes state.
     */
    public synchronized void setArticlesFetched(IssueIdentifier issueIdentifier) {
        onEntrySet(issueIdentifier, issueEntrySet -> issueEntrySet.setArticlesFetched());
    }

    public synchronized void setIssueFetched(IssueIdentifier issueIdentifier) {
        onEntrySet(issueIdentifier, issueEntrySet -> issueEntrySet.setIssueFetched());
    }

    public synchronized void setMediaFetched(IssueIdentifier issueIdentifier, String checksum) {
        onEntrySet(issueIdentifier, issueEntrySet -> issueEntrySet.setMediaFetched(checksum));
    }

    public synchronized void setTemplateDataFetched(IssueIdentifier issueIdentifier) {
        onEntrySet(issueIdentifier, issueEntrySet -> issueEntrySet.setTemplateDataFetched());
    }

    public synchronized void setTemplateInfoFetched(IssueIdentifier issueIdentifier) {
        onEntrySet(issueIdentifier, issueEntrySet -> issueEntrySet.setTemplateInfoFetched());
    }

}
