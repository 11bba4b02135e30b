/*
 * Builds database files as older schema versions with a bare `SQLiteOpenHelper` and reopens them
 * with `DatabaseHelper`, whose higher version runs its upgrade on them. The tests then check which
 * tables kept their rows. A separate test writes interstitial-ad rows into an in-memory database
 * and reads them back through `InterstitialAdsTable`. Files are created under distinct names so
 * each upgrade starts from a freshly created file.
 */
package se.synenia.media.reader.database;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.synenia.media.reader.ads.model.InterstitialAd;
import se.synenia.media.reader.model.IssueInfo;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /** A reader.db as an older app version left it: the issues table of version 33 with one row. */
    private static void createOldDatabase(String name, int version) {
        // `onCreate` runs because the file is new, and opening it stamps it with the given
        // version. That is the `oldVersion` `DatabaseHelper` later upgrades from; `onUpgrade` is
        // never reached here.
        new SQLiteOpenHelper(RuntimeEnvironment.getApplication(), name, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE issues (_id INTEGER PRIMARY KEY, title_id INTEGER, name TEXT, issue_id INTEGER,"
                        + " last_modified TEXT, publication_date TEXT, downloaded_date TEXT, last_read_date TEXT,"
                        + " text_downloaded INTEGER, read INTEGER, media_downloaded INTEGER, available_offline INTEGER,"
                        + " thumbnail_checksum TEXT, thumbnail_type TEXT, thumbnail_size INTEGER, parts TEXT)");
                // The 16 values follow the 16 columns in order; last_read_date is left as an empty
                // string.
                db.execSQL("INSERT INTO issues VALUES (1, 1, 'No. 74', 1003, '2025-03-10T06:00:00Z', '2025-03-10',"
                        + " '2025-03-11T08:00:00Z', '', 1, 1, 1, 1, 'c1003', 'image/jpeg', 100, '[]')");
                // Only two columns here, so the checks below can tell whether the upgrade rebuilt
                // this table with its current ones.
                db.execSQL("CREATE TABLE template_info (_id INTEGER PRIMARY KEY, name TEXT)");
                db.execSQL("INSERT INTO template_info VALUES (7, 'article')");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase().close();
    }

    private static List<String> rows(SQLiteDatabase db, String sql) {
        List<String> rows = new ArrayList<>();
        // Try-with-resources closes the cursor; only the first column of each row is collected, as
        // a string.
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0));
            }
        }
        return rows;
    }

    @Test
    public void storedAdsAreReadBackWithTheirPages() {
        // A null path gives an in-memory database, so nothing is left on disk between tests.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        InterstitialAdsTable.onCreate(db);
        db.execSQL("INSERT INTO title_interstitial_ads VALUES (7, 100)");
        // Pages are stored as the text '0,3,12' and the title as '7'. Reading back must parse them
        // into [0, 3, 12] and 7.
        db.execSQL("INSERT INTO interstitial_ads VALUES ('a1', 'Ad', '7', '0,3,12', 'p', 'l')");

        Cursor cursor = db.rawQuery("SELECT * FROM interstitial_ads", null);
        List<InterstitialAd> ads = InterstitialAdsTable.cursorToInterstitialAds(cursor);

        assertEquals(1, ads.size());
        assertEquals(Arrays.asList(0, 3, 12), ads.get(0).getPages());
        assertEquals(7, ads.get(0).getTitleId());
    }

    @Test
    public void upgradeKeepsTheIssuesOfVersion33AndRebuildsTheOtherTables() {
        createOldDatabase("v33.db", 33);
        // Opening with `DatabaseHelper` at its own version runs its upgrade from 33 on the old
        // file.
        SQLiteDatabase db = new DatabaseHelper("v33.db").getWritableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT * FROM issues", null)) {
            cursor.moveToFirst();
            IssueInfo issue = IssuesTable.cursorToIssue(cursor);
            // Mixed-type lists compare element by element; the stored read flag 1 must come back
            // as true.
            assertEquals(Arrays.asList(1, 1003, "No. 74", "2025-03-10", true),
                    Arrays.asList(issue.getTitleId(), issue.getId(), issue.getName(), issue.getPublicationDate().toString(), issue.isRead()));
        }
        // Row 7 is gone, so the table was dropped and recreated rather than kept.
        assertEquals(0, rows(db, "SELECT _id FROM template_info").size());
        db.execSQL("INSERT INTO template_info (_id, name, checksum, last_modified, title_id) VALUES (7, 'article', 'c', 'd', 2)");
        // The insert omits new_version_exists, so "0" is the column's default in the rebuilt
        // table.
        assertEquals(Arrays.asList("0"), rows(db, "SELECT new_version_exists FROM template_info"));
        // The query succeeding on an empty result shows the upgrade created interstitial_ads.
        assertEquals(0, rows(db, "SELECT id FROM interstitial_ads").size());

        // Before version 33 the issues are given up.
        createOldDatabase("v32.db", 32);
        // The query works but returns no rows, so the issues table exists again but empty.
        assertEquals(0, rows(new DatabaseHelper("v32.db").getWritableDatabase(), "SELECT issue_id FROM issues").size());
    }
}
