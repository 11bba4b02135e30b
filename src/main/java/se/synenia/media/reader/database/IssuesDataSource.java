/*
 * Reads and writes the "issues" SQLite table through one writable database opened when the class
 * loads. Every public method is synchronized on the class, so queries and writes run one at a
 * time, and one method may call another without blocking. Rows convert to and from IssueInfo
 * through IssuesTable.cursorToIssue and issueToContentValues, and single-row lookups key on title
 * id plus issue id. updateIssues compares a batch with the saved rows, inserts or updates them,
 * and announces what changed through EventBus.
 */
package se.synenia.media.reader.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.ArrayMap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;

import se.synenia.media.reader.event.IssueListsUpdatedEvent;
import se.synenia.media.reader.event.IssueUpdatedEvent;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.ArrayUtils;

public class IssuesDataSource {

    // ----------------- Member variables ----------------------------------------------------------------------------

    private static final String TAG = "IssuesDataSource";
    private static final DatabaseHelper sDbHelper = new DatabaseHelper();
    private static final SQLiteDatabase sDatabase = sDbHelper.getWritableDatabase();
    /**
     * Names of all IssuesTable columns, used as the projection of every query so cursorToIssue can
     * read any column it needs.
     */
    private static final String[] sAllColumns = ArrayUtils.convert(IssuesTable.Column.values(), String.class,
        (ArrayUtils.Converter<IssuesTable.Column, String>) IssuesTable.Column::toString);

    // ----------------- Public methods ------------------------------------------------------------------------------

    public static synchronized void cleanTable() {
        // A null where-clause deletes every row in the table.
        sDatabase.delete("issues", null, null);
    }

    public static synchronized void createIssue(IssueInfo issue) {
        ContentValues values = IssuesTable.issueToContentValues(issue);

        sDatabase.insert("issues", null, values);
    }

    public static synchronized List<IssueInfo> getAllDownloadedIssues() {
        List<IssueInfo> issueList;
        Cursor cursor = null;

        try {
            // All rows of all titles are read, newest first, and then filtered in memory, so the
            // order is kept in the result.
            cursor = sDatabase.query("issues", sAllColumns, null, null, null, null,
                    IssuesTable.Column.PUBLICATION_DATE.toString() + " DESC");
            ArrayList<IssueInfo> result = new ArrayList<>();

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                IssueInfo issue = IssuesTable.cursorToIssue(cursor);
                result.add(issue);
                cursor.moveToNext();
            }

            return (List<IssueInfo>) ArrayUtils.select(result, IssueInfo::isAvailableOffline);
        } catch (NullPointerException e) {
            issueList = Collections.emptyList();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return issueList;
    }

    /** Return all issues of a title. */
    public static synchronized List<IssueInfo> getAllIssues(Integer titleId) {
        List<IssueInfo> issueList;
        Cursor cursor = null;
        try {
            // A null titleId throws at toString inside the try block and therefore also yields the
            // empty list.
            String selection = IssuesTable.Column.TITLE_ID.toString() + "=?";
            String[] selectionArgs = {titleId.toString()};

            cursor = sDatabase.query("issues", sAllColumns, selection, selectionArgs, null, null,
                    IssuesTable.Column.PUBLICATION_DATE.toString() + " DESC");
            issueList = new ArrayList<>();

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                IssueInfo issue = IssuesTable.cursorToIssue(cursor);
                issueList.add(issue);
                cursor.moveToNext();
            }
        } catch (NullPointerException e) {
            issueList = Collections.emptyList();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return issueList;
    }

    public static synchronized IssueInfo getIssue(IssueIdentifier identifier) {
        IssueInfo issueInfo = null;
        Cursor cursor = null;
        try {
            String selection = IssuesTable.Column.TITLE_ID.toString() + " = ?  AND "
                    + IssuesTable.Column.ISSUE_ID.toString() + " = ? ";
            String[] selectionArgs = {Integer.toString(identifier.getTitleId()), Integer.toString(identifier.getIssueId())};

            cursor = sDatabase.query("issues", sAllColumns, selection, selectionArgs, null, null, null);
            // A row is returned only when exactly one matches; no match, or duplicate rows for the
            // same identifier, gives null.
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                issueInfo = IssuesTable.cursorToIssue(cursor);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return issueInfo;
    }

    /** Return one title issue matching both issue id and publication date. */
    public static synchronized IssueInfo getIssue(IssueIdentifier identifier, LocalDate publicationDate) {

        IssueInfo issueInfo = null;
        Cursor cursor = null;
        try {
            // The date is compared as the text LocalDate.toString produces, so it matches only
            // rows whose stored date has that same text form.
            String selection = IssuesTable.Column.TITLE_ID.toString() + " = ?  AND "
                    + IssuesTable.Column.ISSUE_ID.toString() + " = ?  AND "
                    + IssuesTable.Column.PUBLICATION_DATE.toString() + " = ?";
            String[] selectionArgs = {Integer.toString(identifier.getTitleId()), Integer.toString(identifier.getIssueId()),
                    publicationDate.toString()};

            cursor = sDatabase.query("issues", sAllColumns, selection, selectionArgs, null, null, null);
            // Any exception during the query or read is swallowed, and the method then returns
            // null.
            cursor.moveToFirst();

            if (cursor.getCount() == 1) {
                issueInfo = IssuesTable.cursorToIssue(cursor);
            }
        } catch (Exception e) {
            // Ignore
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return issueInfo;
    }

    public static synchronized List<IssueInfo> getLatestIssues(int titleId, int max) {
        List<IssueInfo> issueList;
        Cursor cursor = null;
        try {
            String selection = IssuesTable.Column.TITLE_ID.toString() + "=?";
            String[] selectionArgs = {String.valueOf(titleId)};

            cursor = sDatabase.query("issues", sAllColumns, selection, selectionArgs, null, null,
                    IssuesTable.Column.PUBLICATION_DATE.toString() + " DESC", String.valueOf(max));
            issueList = new ArrayList<>();

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                IssueInfo issue = IssuesTable.cursorToIssue(cursor);
                issueList.add(issue);
                cursor.moveToNext();
            }
        } catch (NullPointerException e) {
            issueList = Collections.emptyList();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return issueList;
    }

    /**
     * Builds one entry per title known to TitleCache; a title with no rows maps to an empty list,
     * not to a missing key.
     */
    public static synchronized Map<Integer, List<IssueInfo>> getLatestIssues(int max) {
        Map<Integer, List<IssueInfo>> issueMap = new ArrayMap<>();

        for (Title title : TitleCache.getTitles().values()) {
            List<IssueInfo> issueList = getLatestIssues(title.getId(), max);
            issueMap.put(title.getId(), issueList);
        }

        return issueMap;
    }

    public static synchronized void removeIssue(IssueIdentifier identifier) {
        // The Column values are joined through their toString, the same text used as column names
        // in the queries.
        String whereClause = IssuesTable.Column.TITLE_ID + " = ? AND " + IssuesTable.Column.ISSUE_ID + " = ?";
        String[] whereArgs = {Integer.toString(identifier.getTitleId()), Integer.toString(identifier.getIssueId())};

        sDatabase.delete("issues", whereClause, whereArgs);
    }

    public static synchronized void updateIssue(IssueInfo issue) {
        ContentValues values = IssuesTable.issueToContentValues(issue);

        String selection = IssuesTable.Column.TITLE_ID + " = ? AND " + IssuesTable.Column.ISSUE_ID + " = ?";

        String[] selectionArgs = {Integer.toString(issue.getTitleId()), Integer.toString(issue.getId())};

        // A count other than one is logged with a stack trace. Zero occurs when no row matches,
        // and in that case nothing is inserted.
        int rowsUpdated = sDatabase.update("issues", values, selection, selectionArgs);

        if (rowsUpdated != 1) {
            Log.w(TAG, "Expected only one updated row but updated " + rowsUpdated + " rows.", new Exception());
        }
    }

    /**
     * For each issue: set the batch's title id, look up the saved row, and insert it if it is
     * absent. A saved issue is rewritten only when isNewerThan is true or its insert-issue count
     * differs, so other changed fields are not written here. Example: same version with 3 inserts
     * against 2 saved gives an update and a listed id, but no NEW_VERSION_EXISTS event.
     */
    public static synchronized boolean updateIssues(int titleId, List<IssueInfo> issues) {
        boolean changed = false;
        List<Integer> issueIds = new ArrayList<>();
        for (IssueInfo issue : issues) {
            // The title id is set before the lookup, so getIdentifier and the insert both use the
            // batch's title.
            issue.getSetter().setTitleId(titleId).commit();
            IssueInfo savedIssue = getIssue(issue.getIdentifier());
            if (savedIssue == null) {
                // Insert issue
                createIssue(issue);
                issueIds.add(issue.getId());
                changed = true;
            } else {
                // Update issue
                // Notify listeners that there is a new version
                boolean newIssueAvailable = issue.isNewerThan(savedIssue);
                boolean insertsChanged = issue.getInsertIssues().size() !=
                        savedIssue.getInsertIssues().size();
                if (newIssueAvailable || insertsChanged) {
                    updateIssue(issue);
                    if (newIssueAvailable) {
                        // A non-sticky event, posted once per newer issue while the loop is still
                        // running.
                        EventBus.getDefault().post(new IssueUpdatedEvent(issue.getIdentifier(),
                                IssueUpdatedEvent.Action.NEW_VERSION_EXISTS, true));
                    }
                    issueIds.add(issue.getId());
                    changed = true;
                }
            }
        }
        // One sticky IssueListsUpdatedEvent covers every inserted or updated id of this title; a
        // batch with no changes posts nothing.
        if (!issueIds.isEmpty()) {
            List<Integer> titleIds = new ArrayList<>();
            titleIds.add(titleId);
            EventBus.getDefault().postSticky(new IssueListsUpdatedEvent(titleIds, true, issueIds));
        }

        return changed;
    }
}
