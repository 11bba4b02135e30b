/*
 * Defines the schema and cursor mapping for two tables: a cache row per title with a timestamp,
 * and ad rows keyed by a string id that point at their title row with ON DELETE CASCADE. The two
 * cursor methods turn query results into model objects. onCreate builds the parent table before
 * the child. onUpgrade from any version below 36 drops and rebuilds both tables, so cached ads are
 * lost.
 */
package se.synenia.media.reader.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.synenia.media.reader.ads.model.InterstitialAd;
import se.synenia.media.reader.ads.model.TitleInterstitialAd;
import se.synenia.media.reader.utils.ArrayUtils;

public class InterstitialAdsTable {

	public static final String TABLE_TITLE_ADS_CACHE = "title_interstitial_ads";

	public static final String COLUMN_TITLE_ID = "id";
	public static final String COLUMN_TITLE_CACHE_TIMESTAMP = "cache_timestamp";

	/**
	 * The id is the primary key and also unique with ON CONFLICT REPLACE, so inserting a title id
	 * again replaces its row and timestamp.
	 */
	private static final String DATABASE_TITLE_AD_CACHE = 
			"CREATE TABLE " + TABLE_TITLE_ADS_CACHE + "(" +                                        
					COLUMN_TITLE_ID + " INTEGER PRIMARY KEY, " +
					COLUMN_TITLE_CACHE_TIMESTAMP + " INTEGER," +
					"UNIQUE (" + COLUMN_TITLE_ID + ") ON CONFLICT REPLACE)";

	public static final String TABLE_INTERSTITIAL_ADS = "interstitial_ads";

	public static final String COLUMN_INTERSTITIAL_ID = "id";
	public static final String COLUMN_INTERSTITIAL_NAME = "name";
	public static final String COLUMN_INTERSTITIAL_PAGES = "pages";
	public static final String COLUMN_INTERSTITIAL_TITLE_ID = "title_id";
	public static final String COLUMN_INTERSTITIAL_SCRIPT_PORTRAIT = "script_portrait";
	public static final String COLUMN_INTERSTITIAL_SCRIPT_LANDSCAPE = "script_landscape";

	private static final String DATABASE_CREATE =
			"CREATE TABLE " + TABLE_INTERSTITIAL_ADS + "(" +                                        
					COLUMN_INTERSTITIAL_ID + " TEXT PRIMARY KEY, " +
					COLUMN_INTERSTITIAL_NAME + " TEXT NOT NULL, " +
					COLUMN_INTERSTITIAL_TITLE_ID + " TEXT NOT NULL, " +
					COLUMN_INTERSTITIAL_PAGES + " TEXT NOT NULL, " +
					COLUMN_INTERSTITIAL_SCRIPT_PORTRAIT + " TEXT, " +
					COLUMN_INTERSTITIAL_SCRIPT_LANDSCAPE + " TEXT, " +
					"UNIQUE (" + COLUMN_INTERSTITIAL_ID +") ON CONFLICT REPLACE, " +
					"CONSTRAINT fk_title_cache FOREIGN KEY (" +COLUMN_INTERSTITIAL_TITLE_ID+")" + 
					"REFERENCES " + TABLE_TITLE_ADS_CACHE+ "(" + COLUMN_TITLE_ID + ")" +
					"ON DELETE CASCADE)";


	private static final String TAG = InterstitialAdsTable.class.getSimpleName();

	/**
	 * Takes the title id from the last row read; an empty cursor gives -1. The ads list is passed
	 * through unchanged.
	 */
	public static TitleInterstitialAd cursorToAds(Cursor cursor, List<InterstitialAd> interstitialAds) {
		int titleId = -1;
		while (cursor.moveToNext()) {
			titleId = cursor.getInt(cursor.getColumnIndex(COLUMN_TITLE_ID));
		}
		return new TitleInterstitialAd(titleId, interstitialAds);
	}

	public static List<InterstitialAd> cursorToInterstitialAds(Cursor cursor) {
		String id,name,scriptPortrait,scriptLandscape;
		List<Integer> pages;
		int titleId;

		List<InterstitialAd> adsList = new ArrayList<InterstitialAd>();
		while (cursor.moveToNext()) {
			id = cursor.getString(cursor.getColumnIndex(COLUMN_INTERSTITIAL_ID));
			name = cursor.getString(cursor.getColumnIndex(COLUMN_INTERSTITIAL_NAME));
			titleId = cursor.getInt(cursor.getColumnIndex(COLUMN_INTERSTITIAL_TITLE_ID));
			scriptPortrait = cursor.getString(cursor.getColumnIndex(COLUMN_INTERSTITIAL_SCRIPT_PORTRAIT));
			scriptLandscape = cursor.getString(cursor.getColumnIndex(COLUMN_INTERSTITIAL_SCRIPT_LANDSCAPE));
			// "1,5,9" becomes [1,5,9], and an empty string becomes an empty list. A piece that is
			// not a whole number makes Integer.valueOf throw NumberFormatException.
			List<String> pageList = Arrays.asList(TextUtils.split(cursor.getString(cursor.getColumnIndex(COLUMN_INTERSTITIAL_PAGES)),","));
			pages = ArrayUtils.convert(pageList, Integer::valueOf);
			// Rows with a null id are left out of the result.
			if (id != null) {
				adsList.add(new InterstitialAd(id, name, pages, titleId, scriptPortrait, scriptLandscape));
			}
		}
		return adsList;
	}

	public static void onCreate(SQLiteDatabase database) {
		// The title table is created first because the ad table references it.
		database.execSQL(DATABASE_TITLE_AD_CACHE);
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.i(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
		// Databases older than 36 lose both tables: the child is dropped before the parent and
		// both are recreated empty. From 36 on, nothing is changed.
		if (oldVersion < 36) {
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_INTERSTITIAL_ADS);
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_TITLE_ADS_CACHE);
			database.execSQL(DATABASE_TITLE_AD_CACHE);
			database.execSQL(DATABASE_CREATE);
		}
	}
}
