/*
 * Models one issue's catalogue entry: Jackson fills the ids, dates, thumbnail, parts and insert
 * issues from JSON, and the app adds download, offline, read and state flags at run time. Edits
 * are meant to go through a Writer, which copies the issue with set(), lets chained setters change
 * only that copy, and on commit stores the copy in IssueInfoCache and copies it back into the
 * original. getWriter's commit does both steps, while getSetter's commit skips the cache.
 * mIssueIdentifier mirrors mTitleId and mId and is refreshed by getIdentifier, because Jackson
 * writes the two int fields directly.
 */
package se.synenia.media.reader.model;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.utils.JsonUtils;
import se.synenia.media.reader.utils.StorageUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class IssueInfo {

    private final static String TAG = Issue.class.getSimpleName();
    /**
     * Stays -1 when the no-arg constructor is used and JSON has no "title_id".
     */
    @JsonProperty("title_id")
    private int mTitleId = -1;
    @JsonProperty("id")
    private int mId;
    /**
     * Not serialized; it is derived from mTitleId and mId, and set() and getIdentifier() keep it
     * in step.
     */
    @JsonIgnore
    private final IssueIdentifier mIssueIdentifier = new IssueIdentifier();
    @JsonProperty("article_count")
    private int mArticleCount = 0;
    @JsonProperty("parts")
    private List<IssuePart> mParts = null;
    @JsonProperty("main_issues")
    private List<InsertIssue> mMainIssues = null;
    @JsonProperty("insert_issues")
    private List<InsertIssue> mInsertIssues = null; // field result might be null
    @JsonProperty(required = false, value = "thumbnail")
    private Media mThumbnail;
    @JsonProperty("last_modified")
    private DateTime mLastModified;
    @JsonProperty("publication_date")
    private LocalDate mPublicationDate;
    @JsonProperty("download_date")
    private DateTime mDownloadedDate;
    @JsonProperty("textDownloaded")
    private boolean mIsTextDownloaded = false;
    @JsonProperty("mediaDownloaded")
    private boolean mIsMediaDownloaded = false;
    @JsonProperty("availableOffline")
    private boolean mAvailableOffline = false;
    /**
     * mState, mFailedRequest and mLastReadDate are runtime-only and never read from or written to
     * JSON.
     */
    @JsonIgnore
    private int mState =0;
    @JsonIgnore
    private boolean mFailedRequest = false;
    @JsonIgnore
    private DateTime mLastReadDate;
    @JsonProperty("slug")
    private String slug;
    @JsonProperty("read")
    private boolean mIsRead = false;
    @JsonProperty("name")
    private String mName;

    public IssueInfo() {
    }

    public IssueInfo(int titleId) {
        mTitleId = titleId;
    }

    public IssueInfo(int titleId, int id, DateTime lastModified, LocalDate publicationDate, Media thumbnail) {
        mTitleId = titleId;
        mId = id;
        mIssueIdentifier.set(titleId, id);
        mLastModified = lastModified;
        mPublicationDate = publicationDate;
        mThumbnail = thumbnail;
    }

    /**
     * The article count is the size of the issue's article list, so getArticles() must not return
     * null. Parts and main issues are not taken and stay null, and the three download flags start
     * false.
     */
    public IssueInfo(Issue issue) {
        mTitleId = issue.getTitleId();
        mId = issue.getId();
        mIssueIdentifier.set(mTitleId, mId);
        mName = issue.getName();
        mLastModified = issue.getLastModified();
        mPublicationDate = issue.getPublicationDate();
        mArticleCount = issue.getArticles().size();
        mThumbnail = issue.getThumbnail();
        mInsertIssues = issue.getInsertIssues();
        slug = issue.getSlug();
        mIsTextDownloaded = false;
        mIsMediaDownloaded = false;
        mAvailableOffline = false;
    }

    /**
     * Copies through set(); a null argument leaves every field at its default.
     */
    public IssueInfo(IssueInfo details) {
        set(details);
    }

    public IssueInfo(int issueId, int titleId, String name, String slug, LocalDate publicationDate,
            DateTime lastModified, Media thumbnail, List<IssuePart> parts, List<InsertIssue> mainIssues,
            List<InsertIssue> insertIssues) {
        mTitleId = titleId;
        mId = issueId;
        mIssueIdentifier.set(titleId, issueId);
        mPublicationDate = publicationDate;
        mLastModified = lastModified;
        this.slug = slug;
        this.mName = name;
        mThumbnail = thumbnail;
        mParts = parts;
        mMainIssues = mainIssues;
        mInsertIssues = insertIssues;
    }

    /**
     * A single-use editor: setters change a private copy, and nothing reaches the source until
     * commit. After commit the copy is dropped, so setters must come before it.
     */
    public static class Writer {

        private IssueInfo copy = new IssueInfo();
        private final IssueInfo source;

        public Writer(IssueInfo issueInfo) {
            source = issueInfo;
            // set() gives the copy its own list instances, so a setter on the copy does not change
            // the source before commit.
            copy.set(issueInfo);
        }

        public synchronized void commit() {
            doCommit(true);
        }

        /**
         * The cache gets the copy before the source is overwritten. source.set() copies the lists
         * again, so source and cache do not share list instances. Nulling copy makes a second
         * commit do nothing.
         */
        public synchronized void doCommit(boolean putToCache) {
            if (copy != null) {
                if (putToCache) {
                    IssueInfoCache.update(copy);
                }
                if (source != null) {
                    source.set(copy);
                }
                copy = null;
            }
        }

        public synchronized Writer setArticleCount(int articleCount) {
            copy.mArticleCount = articleCount;
            return this;
        }

        public synchronized Writer setAvailableOffline(boolean availableOffline) {
            copy.mAvailableOffline = availableOffline;
            return this;
        }

        public synchronized Writer setDownloadedDate(DateTime downloadedDate) {
            copy.mDownloadedDate = downloadedDate;
            return this;
        }

        public synchronized Writer setFailedRequest(boolean failedRequest) {
            copy.mFailedRequest = failedRequest;
            return this;
        }

        /**
         * Also updates the copy's identifier so getIdentifier on the committed values stays
         * consistent.
         */
        public synchronized Writer setId(int id) {
            copy.mId = id;
            copy.mIssueIdentifier.setIssueId(id);
            return this;
        }

        public synchronized Writer setLastModified(DateTime lastModified) {
            copy.mLastModified = lastModified;
            return this;
        }

        public synchronized Writer setLastReadDate(DateTime lastReadDate) {
            copy.mLastReadDate = lastReadDate;
            return this;
        }

        public synchronized Writer setMediaDownloaded(boolean mediaDownloaded) {
            copy.mIsMediaDownloaded = mediaDownloaded;
            return this;
        }

        public synchronized Writer setName(String name) {
            copy.mName = name;
            return this;
        }

        public synchronized Writer setParts(List<IssuePart> parts) {
            copy.mParts = parts;
            return this;
        }

        public synchronized Writer setPublicationDate(LocalDate publicationDate) {
            copy.mPublicationDate = publicationDate;
            return this;
        }

        public synchronized Writer setPurchased(boolean purchased) {
            Log.w(TAG, "IssueInfo.setPurchased() is not implemented!");
            return this;
        }

        public synchronized Writer setRead(boolean read) {
            copy.mIsRead = read;
            return this;
        }

        public synchronized Writer setSlug(String slug) {
            copy.slug = slug;
            return this;
        }

        public synchronized Writer setState(int state) {
            copy.mState = state;
            return this;
        }

        public synchronized Writer setTextDownloaded(boolean textDownloaded) {
            copy.mIsTextDownloaded = textDownloaded;
            return this;
        }

        public synchronized Writer setThumbnail(Media thumbnail) {
            copy.mThumbnail = thumbnail;
            return this;
        }

        /**
         * Keeps the copy's identifier in step with the new title id, like setId.
         */
        public synchronized Writer setTitleId(int titleId) {
            copy.mTitleId = titleId;
            copy.mIssueIdentifier.setTitleId(titleId);
            return this;
        }
    }

    /**
     * Null-safe inequality: two nulls count as equal, one null as different, and otherwise the
     * objects' own equals decides.
     */
    private boolean objectsDiffer(Object o1, Object o2) {
        if (o1 == null && o2 == null) {
            return false;
        } else if (o1 == null || o2 == null) {
            return true;
        }
        return !o1.equals(o2);
    }

    /**
     * JSON null entries come back as null list elements and are removed here. For example,
     * "[{...}, null]" yields a list of size one.
     */
    public static List<IssueInfo> readJsonList(String jsonString) throws IOException {
        JavaType type = TypeFactory.defaultInstance().constructCollectionType(List.class, IssueInfo.class);
        List<IssueInfo> list = JsonUtils.getObjectMapper().readValue(jsonString, type);
        Iterator<IssueInfo> iterator = list.iterator();
        while (iterator.hasNext()) {
            if (iterator.next() == null) {
                iterator.remove();
            }
        }
        return list;
    }

    @Override
    public synchronized IssueInfo clone() {
        return new IssueInfo(this);
    }

    /**
     * A wider check than equals: it also compares article count, the download and read flags,
     * downloaded and last-read dates, thumbnail, insert issues, slug and name. Parts, main issues,
     * mState and mFailedRequest are not compared.
     */
    public synchronized boolean differs(IssueInfo o) {
        if (this.mTitleId != o.mTitleId || this.mId != o.mId || this.mArticleCount != o.mArticleCount
        || (this.mIsTextDownloaded != o.mIsTextDownloaded) || (this.mIsMediaDownloaded != o.mIsMediaDownloaded)
        || (this.mIsRead != o.mIsRead) ||  (this.mAvailableOffline != o.mAvailableOffline)) {
            return true;
        }

        return objectsDiffer(mLastModified, o.mLastModified) || objectsDiffer(mPublicationDate, o.mPublicationDate)
                || objectsDiffer(mDownloadedDate, o.mDownloadedDate) || objectsDiffer(mLastReadDate, o.mLastReadDate)
                || objectsDiffer(mThumbnail, o.mThumbnail) || objectsDiffer(mInsertIssues, o.mInsertIssues)
                || objectsDiffer(slug, o.slug)
                || objectsDiffer(mName, o.mName);
    }

    /**
     * Identity for equality is id, title id, last-modified instant, offline flag and publication
     * date; names, flags and lists do not take part.
     */
    @Override
    public synchronized boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IssueInfo that = (IssueInfo) o;
        if (mId != that.mId) return false;
        if (mTitleId != that.mTitleId) return false;
        // When either date is null, the two are equal only if both are null; otherwise isEqual
        // compares the instants.
        if (mLastModified == null || that.mLastModified == null ? mLastModified != that.mLastModified
                : !mLastModified.isEqual(that.mLastModified)) return false;
        if (isAvailableOffline() != that.isAvailableOffline()) return false;
        return mPublicationDate == null || that.mPublicationDate == null ? mPublicationDate == that.mPublicationDate
                : mPublicationDate.isEqual(that.mPublicationDate);
    }

    public synchronized int getArticleCount() {
        return mArticleCount;
    }

    public synchronized DateTime getDownloadedDate() {
        return mDownloadedDate;
    }

    public synchronized int getId() {
        return mId;
    }
    /**
     * Rewrites the identifier from mTitleId and mId on every call, so Jackson-filled objects give
     * correct ids. It returns the same internal instance each time, so changing it changes this
     * issue's identifier until the next call.
     */
    public synchronized IssueIdentifier getIdentifier() {
        mIssueIdentifier.set(mTitleId, mId);
        return mIssueIdentifier;
    }

    /**
     * A missing list becomes an immutable empty list, so callers can loop over it without a null
     * check but cannot add to it.
     */
    public synchronized List<InsertIssue> getInsertIssues() {
        if (mInsertIssues == null) {
            return Collections.emptyList();
        }
        return mInsertIssues;
    }

    public synchronized DateTime getLastModified() {
        return mLastModified;
    }

    public synchronized DateTime getLastReadDate() {
        return mLastReadDate;
    }

    /**
     * A missing list becomes a new ArrayList each call; anything added to it is not stored in this
     * object.
     */
    public synchronized List<InsertIssue> getMainIssues() {
        return mMainIssues == null ? new ArrayList<InsertIssue>() : mMainIssues;
    }

    public synchronized String getName() {
        return mName;
    }

    public synchronized List<IssuePart> getParts() {
        return mParts;
    }

    public synchronized LocalDate getPublicationDate() {
        return mPublicationDate;
    }

    /**
     * Same as getWriter, except commit skips IssueInfoCache and only copies the edits back into
     * this object.
     */
    public Writer getSetter() {
        return new Writer(this) {
            @Override
            public synchronized void commit() {
                doCommit(false);
            }
        };
    }

    public String getSlug() {
        return slug;
    }

    public synchronized int getState() {
        return mState;
    }

    public synchronized Media getThumbnail() {
        return mThumbnail;
    }

    /**
     * The path is the issue's thumbnail directory plus the thumbnail filename. It is returned as
     * an absolute path only when that is an existing regular file; otherwise it logs a stack trace
     * and returns "".
     */
    public synchronized String getThumbnailPath() {
        if (mThumbnail == null) {
            Log.w(TAG, "getThumbnailPath(): No thumbnail.", new Exception());
            return "";
        }

        final String path = StorageUtils.getThumbnailDir(getIdentifier()) + mThumbnail.getFilename();
        final File file = new File(path);
        if (file.isFile()) {
            return file.getAbsolutePath();
        }
        Log.w(TAG, "Thumbnail file missing: " + path);
        Log.w(TAG, Log.getStackTraceString(new Exception()));
        return "";
    }

    public synchronized int getTitleId() {
        return mTitleId;
    }

    public Writer getWriter() {
        return new Writer(this);
    }

    public synchronized boolean hasFailedRequest() {
        return mFailedRequest;
    }

    @Override
    public synchronized int hashCode() {
        int result = mTitleId;
        result = 31 * result + mId;
        result = 31 * result + (mLastModified != null ? mLastModified.hashCode() : 0);
        result = 31 * result + (mPublicationDate != null ? mPublicationDate.hashCode() : 0);
        return result;
    }

    public synchronized boolean isAvailableOffline() {
        return mAvailableOffline;
    }

    public synchronized boolean isMediaDownloaded() {
        return mIsMediaDownloaded;
    }

    /**
     * Both issues must have a non-null last-modified date, or this throws NullPointerException.
     * Equal timestamps give false.
     */
    public synchronized boolean isNewerThan(IssueInfo localIssue) {
        return this.mLastModified.isAfter(localIssue.mLastModified);
    }

    public synchronized boolean isPurchased() {
        return mIsRead;
    }
    public synchronized boolean isRead() {
        return mIsRead;
    }

    public synchronized boolean isTextDownloaded() {
        return mIsTextDownloaded;
    }

    /**
     * Copies every field except mState and mFailedRequest. Lists are copied shallowly into new
     * ArrayLists, so adding or removing in one object does not affect the other, but the elements
     * are shared.
     */
    public void set(IssueInfo o) {
        if (o == null) {
            return;
        }
        mTitleId = o.mTitleId;
        mId = o.mId;
        mIssueIdentifier.set(mTitleId, mId);
        mLastModified = o.mLastModified;
        mPublicationDate = o.mPublicationDate;
        mArticleCount = o.mArticleCount;
        mDownloadedDate = o.mDownloadedDate;
        mLastReadDate = o.mLastReadDate;
        mThumbnail = o.mThumbnail;

        mIsTextDownloaded = o.mIsTextDownloaded;
        mIsMediaDownloaded = o.mIsMediaDownloaded;
        mAvailableOffline = o.mAvailableOffline;
        slug = o.slug;
        mParts = o.mParts == null ? null : new ArrayList<>(o.mParts);
        mMainIssues = o.mMainIssues == null ? null : new ArrayList<>(o.mMainIssues);
        mInsertIssues = o.mInsertIssues == null ? null : new ArrayList<>(o.mInsertIssues);
        mIsRead = o.mIsRead;
        // Uses the getter, which locks o while it reads the name.
        mName = o.getName();
    }

    /**
     * Lets Jackson take "publication_date" as text. Joda's LocalDate parses it in ISO format and
     * throws IllegalArgumentException on malformed text.
     */
    @JsonSetter
    public synchronized void setPublicationDate(String publicationDate) {
        mPublicationDate = new LocalDate(publicationDate);
    }

    /**
     * Unlike getThumbnailPath, exists() also accepts a directory, and nothing is logged.
     */
    public boolean thumbnailExists() {
        if (mThumbnail == null) {
            return false;
        }
        final String path = StorageUtils.getThumbnailDir(getIdentifier()) + mThumbnail.getFilename();
        return new File(path).exists();
    }
}
