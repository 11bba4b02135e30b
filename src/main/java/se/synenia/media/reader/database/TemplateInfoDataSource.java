/*
 * Provides static, class-synchronized access to the template_info table through one writable
 * database opened when the class is first initialised. Writes go through
 * templateInfoToContentValues and reads through cursorToTemplateInfo, and both depend on the
 * column names listed in mAllColumns. Because every public method is synchronized on the class,
 * calls from different threads run one at a time against the shared database. Templates can be
 * inserted one by one or in bulk, updated by title id and id, looked up by row id, name or title
 * id, or all deleted.
 */
package se.synenia.media.reader.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import se.synenia.media.reader.model.TemplateInfo;

public class TemplateInfoDataSource {
    private static final String TAG = TemplateInfoDataSource.class.getSimpleName();

    private static final DatabaseHelper mDbHelper = new DatabaseHelper();
    /**
     * The database is opened during static initialisation. An exception here surfaces as an
     * initializer error on first use of the class.
     */
    private static final SQLiteDatabase mDatabase = mDbHelper.getWritableDatabase();

    /**
     * The order matters because cursorToTemplateInfo reads columns 0 to 4 by position.
     */
    private static final String[] mAllColumns = new String[]{
            "_id",
            "name",
            "checksum",
            "last_modified",
            "title_id",
            "new_version_exists"
    };

    private static final String GET_BY_ID_WHERE_CLAUSE = "_id=?";
    private static final String GET_BY_NAME_WHERE_CLAUSE = "name=?";
    private static final String GET_BY_PRODUCT_ID_WHERE_CLAUSE = "title_id=?";

    /**
     * All inserts run in one transaction. CONFLICT_REPLACE overwrites any row that clashes on a
     * key. A failed insert (-1) is only logged and does not stop the commit. The same list object
     * is returned unchanged, and rowIds serves only the failure check.
     */
    public synchronized static List<TemplateInfo> addTemplateInfoCollection(List<TemplateInfo> templateInfoList) {
        mDatabase.beginTransaction();
        try {
            long[] rowIds = new long[templateInfoList.size()];
            int i = 0;
            for (TemplateInfo templateInfo : templateInfoList) {
                ContentValues values = TemplateInfoDataSource.templateInfoToContentValues(templateInfo);

                rowIds[i] = mDatabase.insertWithOnConflict("template_info",
                        null, values, SQLiteDatabase.CONFLICT_REPLACE);
                if (rowIds[i] == -1) {
                    Log.w(TAG, "Error inserting to: " + values.toString(), new Exception());
                }
                i++;
            }

            // This is reached only if no exception occurred; otherwise endTransaction rolls
            // everything back.
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
        return templateInfoList;
    }

    public synchronized static void cleanTable() {
        // Null where-arguments delete every row.
        mDatabase.delete("template_info", null, null);
    }

    public synchronized static TemplateInfo createTemplateInfo(TemplateInfo templateInfo) {
        ContentValues values = TemplateInfoDataSource.templateInfoToContentValues(templateInfo);
        // If the insert fails, id is -1, the query finds nothing, and null is returned.
        long id = mDatabase.insert("template_info", null, values);
        // The row is read back so the caller gets the values as stored.
        Cursor cursor = mDatabase.query("template_info",
                mAllColumns, GET_BY_ID_WHERE_CLAUSE, new String[]{Long.toString(id)}, null, null, null);

        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        TemplateInfo newTemplateInfo = TemplateInfoDataSource.cursorToTemplateInfo(cursor);
        cursor.close();
        return newTemplateInfo;
    }

    private static TemplateInfo cursorToTemplateInfo(Cursor cursor) {
        // Positions follow mAllColumns, while new_version_exists is looked up by name. A stored 1
        // means a new version exists; any other value means it does not.
        DateTime lastModifiedJoda = new DateTime(cursor.getString(3));
        TemplateInfo templateInfo = new TemplateInfo(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                lastModifiedJoda, cursor.getInt(4));
        int newVersionExists = cursor.getInt(cursor.getColumnIndex("new_version_exists"));
        templateInfo.setHasNewVersion(newVersionExists == 1);
        return templateInfo;
    }

    /**
     * Returns the first row matching the name, or null when none exists.
     */
    public synchronized static TemplateInfo getTemplateInfo(String name) {

        Cursor cursor = mDatabase.query("template_info",
                mAllColumns, GET_BY_NAME_WHERE_CLAUSE, new String[]{name}, null, null, null);

        cursor.moveToFirst();
        // On an empty cursor moveToFirst fails and isAfterLast is true, which gives the null
        // result.
        if (cursor.isAfterLast()) {
            cursor.close();
            return null;
        }
        TemplateInfo templateInfo = TemplateInfoDataSource.cursorToTemplateInfo(cursor);
        cursor.close();
        return templateInfo;
    }

    /**
     * Returns every template stored for the title id, or an empty list when there are none.
     */
    public synchronized static List<TemplateInfo> getTemplateInfoList(int productId) {
        List<TemplateInfo> templateInfos = new ArrayList<>();

        Cursor cursor = mDatabase.query("template_info",
                mAllColumns, GET_BY_PRODUCT_ID_WHERE_CLAUSE, new String[]{Integer.toString(productId)}, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            templateInfos.add(TemplateInfoDataSource.cursorToTemplateInfo(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return templateInfos;
    }

    private static ContentValues templateInfoToContentValues(TemplateInfo templateInfo) {
        ContentValues values = new ContentValues(3);
        // getLastModified must be non-null, or this throws.
        values.put("last_modified", templateInfo.getLastModified().toString());
        values.put("_id", templateInfo.getId());
        values.put("checksum", templateInfo.getChecksum());
        values.put("name", templateInfo.getName());
        values.put("title_id", templateInfo.getTitleId());
        // The boolean is stored as 1 or 0, matching the == 1 check when the row is read.
        values.put("new_version_exists", templateInfo.hasNewVersion());

        return values;
    }

    /**
     * Rows are matched on both title id and id, and nothing is inserted if no row matches. Any
     * count other than one is only logged, for example 0 for an unknown template.
     */
    public synchronized static void updateTemplateInfo(TemplateInfo templateInfo) {
        ContentValues values = TemplateInfoDataSource.templateInfoToContentValues(templateInfo);
        int rowsAffected = mDatabase.update("template_info", values,
                "title_id = ? AND _id = ?", new String[]{
                        Integer.toString(templateInfo.getTitleId()), templateInfo.getId()});

        if (rowsAffected != 1) {
            Log.w(TAG, "Expected only one updated row but updated " + rowsAffected + " rows.", new Exception());
        }
    }
}
