package se.synenia.media.reader.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * The template_info table that TemplateInfoDataSource reads and writes. _id is the template id and
 * also the row id, so a row inserted with insert() can be read back by the returned row id.
 */
public class TemplateInfoTable {

	public static final String TABLE_TEMPLATE_INFO = "template_info";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_CHECKSUM = "checksum";
	public static final String COLUMN_LAST_MODIFIED = "last_modified";
	public static final String COLUMN_TITLE_ID = "title_id";
	public static final String COLUMN_NEW_VERSION_EXISTS = "new_version_exists";

	/**
	 * Declaring _id as INTEGER PRIMARY KEY makes it SQLite's rowid alias, so the row id insert
	 * returns is the template id. new_version_exists reads 0 when an insert leaves it out.
	 */
	private static final String DATABASE_CREATE =
			"CREATE TABLE " + TABLE_TEMPLATE_INFO + "(" +
					COLUMN_ID + " INTEGER PRIMARY KEY, " +
					COLUMN_NAME + " TEXT, " +
					COLUMN_CHECKSUM + " TEXT, " +
					COLUMN_LAST_MODIFIED + " TEXT, " +
					COLUMN_TITLE_ID + " INTEGER, " +
					COLUMN_NEW_VERSION_EXISTS + " INTEGER NOT NULL DEFAULT 0)";

	private static final String TAG = TemplateInfoTable.class.getSimpleName();

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * The schema above is the one of database version 36; a table from an older version is
	 * rebuilt empty (it only caches template info that the server or an issue bundle gives
	 * again), later upgrades keep it.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.i(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
		// Cached rows are lost here. DROP comes first so the CREATE does not meet an existing
		// table. Versions 36 and later pass untouched, so a later schema change needs its own
		// branch.
		if (oldVersion < 36) {
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_TEMPLATE_INFO);
			database.execSQL(DATABASE_CREATE);
		}
	}
}
