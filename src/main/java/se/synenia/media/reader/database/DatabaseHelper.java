/*
 * Opens the app's SQLite database at version 36 and hands creation and upgrade to three table
 * classes, in the same order for both.
 */
package se.synenia.media.reader.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import se.synenia.media.reader.activity.SyneniaReaderApplication;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number makes onUpgrade run for every table with the old and new numbers.
	 */
	private static final int DATABASE_VERSION = 36;
	public static final String DATABASE_NAME = "reader.db";

	public DatabaseHelper() {
		this(DATABASE_NAME);
	}

	public DatabaseHelper(String databaseName) {
		super(SyneniaReaderApplication.getContext(), databaseName, null, DATABASE_VERSION);
	}

	/**
	 * Closes the helper when the object is garbage collected.
	 */
	@Override
	public void finalize() {
		close();
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		IssuesTable.onCreate(database);
		TemplateInfoTable.onCreate(database);
		InterstitialAdsTable.onCreate(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		IssuesTable.onUpgrade(database, oldVersion, newVersion);
		TemplateInfoTable.onUpgrade(database, oldVersion, newVersion);
		InterstitialAdsTable.onUpgrade(database, oldVersion, newVersion);
	}

}
