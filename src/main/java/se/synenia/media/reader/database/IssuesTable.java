/*
 * Converts issues between IssueInfo objects and rows of the issues table, and defines and migrates
 * that table's schema. A row keeps the title id, issue id and publication date as separate
 * columns, plus the whole issue serialized as JSON, which is the only thing cursorToIssue reads
 * back. On upgrade, databases older than version 33 lose their issue data, while version 33 is
 * migrated in place. That migration reads each row with fixed column positions, drops and
 * recreates the table, and reinserts every issue through issueToContentValues.
 */
package se.synenia.media.reader.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.model.IssuePart;
import se.synenia.media.reader.model.Media;
import se.synenia.media.reader.utils.JsonUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class IssuesTable {

    public static final String TABLE_ISSUES = "issues";

    private static final String TAG = IssuesTable.class.getSimpleName();

    public static IssueInfo cursorToIssue(Cursor cursor) {
        // Column.ISSUE_JSON.ordinal() is 4, so this only finds the JSON if the cursor's columns
        // come in the enum's declaration order, as a select * on this schema does.
        String jsonDescription = cursor.getString(Column.ISSUE_JSON.ordinal());
        IssueInfo issueInfo = null;

        try {
            issueInfo = JsonUtils.getObjectMapper().readValue(jsonDescription,
                    TypeFactory.defaultInstance().constructType(IssueInfo.class));
        } catch (IOException e) {
            // A parse failure is only printed, and null is returned, so callers must handle a null
            // issue.
            e.printStackTrace();
        }

        return issueInfo;
    }

    /**
     * Converts cursor to an IssueInfo object according to version 21 of the database.
     */
    private static IssueInfo cursorVersion21ToIssue(Cursor cursor) {

        // Indexes here follow the older column layout read during the version 33 migration, not
        // the Column enum. A null or empty last-read text leaves the date null instead of failing
        // in the DateTime parser, but columns 4 to 6 are parsed unconditionally.
        String lastReadDateText = cursor.getString(7);
        DateTime lastReadDate = null;
        if (lastReadDateText != null && !lastReadDateText.isEmpty()) {
            lastReadDate = new DateTime(lastReadDateText);
        }

        Media thumbnail = new Media(cursor.getString(12),
                cursor.getString(13),
                cursor.getInt(14));

        String partListJson = cursor.getString(15);
        List<IssuePart> parts = null;
        Gson gson = new Gson();
        Type type = new TypeToken<List<IssuePart>>() {
        }.getType();
        // The TypeToken keeps the List<IssuePart> element type, so Gson builds IssuePart objects
        // rather than generic maps.
        parts = (List<IssuePart>) gson.fromJson(partListJson, type);

        // Flags were stored as integers, and only the value 1 becomes true.
        IssueInfo issue = new IssueInfo(cursor.getInt(1));
        issue.getSetter().setId(cursor.getInt(3))
                .setName(cursor.getString(2))
                .setLastModified(new DateTime(cursor.getString(4)))
                .setPublicationDate(new LocalDate(cursor.getString(5)))
                .setDownloadedDate(new DateTime(cursor.getString(6)))
                .setLastReadDate(lastReadDate)
                .setTextDownloaded(cursor.getInt(8) == 1)
                .setMediaDownloaded(cursor.getInt(10) == 1)
                .setAvailableOffline(cursor.getInt(11) == 1)
                .setRead(cursor.getInt(9) == 1)
                .setParts(parts)
                .setThumbnail(thumbnail)
                .commit();

        return issue;
    }

    /**
     * The ID column is left out so AUTOINCREMENT assigns it. If serialization fails, ISSUE_JSON is
     * missing, and the NOT NULL column makes a later insert of these values fail.
     */
    public static ContentValues issueToContentValues(IssueInfo issue) {
        ContentValues values = new ContentValues();
        values.put(Column.TITLE_ID.toString(), issue.getTitleId());
        values.put(Column.ISSUE_ID.toString(), issue.getId());

        String publicationDate = issue.getPublicationDate() == null ? null :
                issue.getPublicationDate().toString();
        values.put(Column.PUBLICATION_DATE.toString(), publicationDate);

        try {
            String json = JsonUtils.getObjectMapper().writeValueAsString(issue);
            values.put(Column.ISSUE_JSON.toString(), json);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * The UNIQUE pair means each (title_id, issue_id) can appear once. A duplicate insert aborts
     * with ON CONFLICT ROLLBACK, which also undoes any enclosing transaction.
     */
    private static final String DATABASE_CREATE = "CREATE TABLE "
            + TABLE_ISSUES + "("
            + String.valueOf(Column.ID) + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + String.valueOf(Column.TITLE_ID) + " INTEGER NOT NULL, "
            + String.valueOf(Column.ISSUE_ID) + " INTEGER NOT NULL, "
            + String.valueOf(Column.PUBLICATION_DATE) + " TEXT NOT NULL, "
            + String.valueOf(Column.ISSUE_JSON) + " TEXT NOT NULL, "
            + "UNIQUE(" + Column.TITLE_ID + ", " + Column.ISSUE_ID + ") ON CONFLICT ROLLBACK"
            + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // For example, oldVersion 20 drops and recreates the table, 33 migrates the rows, and 34
        // or higher changes nothing here.
        boolean recreateAll = (oldVersion < 33);
        if (oldVersion == 33) {
            upgradeFromVersion33(database);
        } else if (recreateAll) {
            Log.i(TAG, "Upgrading database from version "
                    + oldVersion + " to " + newVersion + ", which will destroy all old data");

            database.execSQL("DROP TABLE IF EXISTS " + TABLE_ISSUES);
            IssuesTable.onCreate(database);
        }
    }

    private static void upgradeFromVersion33(SQLiteDatabase database) {
        Cursor cursor = null;
        try {
            // select * is needed because cursorVersion21ToIssue reads by fixed position.
            cursor = database.rawQuery("select * from " + TABLE_ISSUES, null);
            List<IssueInfo> issues = new ArrayList<>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                issues.add(IssuesTable.cursorVersion21ToIssue(cursor));
                cursor.moveToNext();
            }
            // Every row is already held in memory at this point, since dropping the table destroys
            // the only source.
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_ISSUES);
            onCreate(database);

            for (IssueInfo issue : issues) {
                database.insert(TABLE_ISSUES, null, IssuesTable.issueToContentValues(issue));
            }

        } catch (NullPointerException e) {
            // Only a NullPointerException is caught and logged; the upgrade then returns without
            // rethrowing.
            Log.e(TAG, Log.getStackTraceString(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Declaration order matters because cursorToIssue uses ordinal() as a cursor index. toString
     * supplies the SQL name used both in the schema and in ContentValues keys.
     */
    public enum Column {
        ID("_id"),
        TITLE_ID("title_id"),
        ISSUE_ID("issue_id"),
        PUBLICATION_DATE("publication_date"),
        ISSUE_JSON("issue_json");

        private final String mName;

        Column(String name) {
            mName = name;
        }

        @Override
        public final String toString() {
            return mName;
        }

    }

}
