/*
 * Reads and writes the cached interstitial ads for titles in two SQLite tables. saveAds stores a
 * title row with a timestamp and then each of its ad rows, replacing on conflict. getAds returns a
 * title's ads only when its cache row has a timestamp in range, and clearEntriesRange deletes
 * cache rows outside a window, whose ads go through the foreign-key cascade enabled in the
 * constructor. All public methods are synchronized on the instance, so calls on one source take
 * turns on its single connection.
 */
package se.synenia.media.reader.database;

import static se.synenia.media.reader.database.InterstitialAdsTable.COLUMN_INTERSTITIAL_ID;
import static se.synenia.media.reader.database.InterstitialAdsTable.COLUMN_INTERSTITIAL_NAME;
import static se.synenia.media.reader.database.InterstitialAdsTable.COLUMN_INTERSTITIAL_PAGES;
import static se.synenia.media.reader.database.InterstitialAdsTable.COLUMN_INTERSTITIAL_SCRIPT_LANDSCAPE;
import static se.synenia.media.reader.database.InterstitialAdsTable.COLUMN_INTERSTITIAL_SCRIPT_PORTRAIT;
import static se.synenia.media.reader.database.InterstitialAdsTable.COLUMN_INTERSTITIAL_TITLE_ID;
import static se.synenia.media.reader.database.InterstitialAdsTable.COLUMN_TITLE_CACHE_TIMESTAMP;
import static se.synenia.media.reader.database.InterstitialAdsTable.COLUMN_TITLE_ID;
import static se.synenia.media.reader.database.InterstitialAdsTable.TABLE_INTERSTITIAL_ADS;
import static se.synenia.media.reader.database.InterstitialAdsTable.TABLE_TITLE_ADS_CACHE;
import static se.synenia.media.reader.database.InterstitialAdsTable.cursorToAds;
import static se.synenia.media.reader.database.InterstitialAdsTable.cursorToInterstitialAds;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.List;

import se.synenia.media.reader.ads.model.InterstitialAd;
import se.synenia.media.reader.ads.model.TitleInterstitialAd;

public class AdsDataSource {
	private final SQLiteDatabase database;
	private final DatabaseHelper dbHelper;

    public AdsDataSource() {
        this(new DatabaseHelper());
    }

    public AdsDataSource(DatabaseHelper databaseHelper) {
        dbHelper = databaseHelper;
        // Opening the writable database lets the helper create or upgrade the schema. Foreign keys
        // are turned on for this connection so that the ON DELETE CASCADE from ad rows to title
        // rows is enforced.
        database = dbHelper.getWritableDatabase();
        database.setForeignKeyConstraintsEnabled(true);
    }

	/**
	 * Returns every ad row whose title_id matches, or an empty list. The cursor is closed in
	 * finally even if mapping throws; getAds calls this under the same lock.
	 */
	private synchronized List<InterstitialAd> getInterstitialAds(int titleId) {
		Cursor cursor = null;
		String rawQuery;
		try {
			rawQuery =  "title_id = ? ";
			String[] selectArgs = new String[] { String.valueOf(titleId) };
			String[] projection = new String[] { COLUMN_INTERSTITIAL_ID,
					COLUMN_INTERSTITIAL_NAME,
					COLUMN_INTERSTITIAL_TITLE_ID,
					COLUMN_INTERSTITIAL_SCRIPT_PORTRAIT,
					COLUMN_INTERSTITIAL_SCRIPT_LANDSCAPE,
					COLUMN_INTERSTITIAL_PAGES };

			cursor = database.query(TABLE_INTERSTITIAL_ADS, projection, rawQuery, selectArgs, null, null, null);
			return cursorToInterstitialAds(cursor);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Pages are joined with commas, so [1,5,9] becomes "1,5,9", which cursorToInterstitialAds
	 * splits back into numbers.
	 */
	public static ContentValues interstitialAdValues(InterstitialAd ad) {
		String pages = TextUtils.join(",", ad.getPages());
		ContentValues values = new ContentValues();
		values.put(InterstitialAdsTable.COLUMN_INTERSTITIAL_ID, ad.getId());
		values.put(InterstitialAdsTable.COLUMN_INTERSTITIAL_NAME, ad.getName());
		values.put(InterstitialAdsTable.COLUMN_INTERSTITIAL_PAGES, pages);
		values.put(InterstitialAdsTable.COLUMN_INTERSTITIAL_TITLE_ID, ad.getTitleId());
		values.put(InterstitialAdsTable.COLUMN_INTERSTITIAL_SCRIPT_PORTRAIT, ad.getScriptPortrait());
		values.put(InterstitialAdsTable.COLUMN_INTERSTITIAL_SCRIPT_LANDSCAPE, ad.getScriptLandscape());
		return values;
	}

	public static ContentValues titleAdsValues(TitleInterstitialAd titleAd, long timestamp) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_TITLE_ID, titleAd.getTitleId());
		values.put(COLUMN_TITLE_CACHE_TIMESTAMP, timestamp);
		return values;
	}

	/**
	 * Deletes rows at or below fromTimeStamp or at or above toTimeStamp, so only rows strictly
	 * between them stay: with 100 and 200, a row at 150 stays and rows at 100 and 200 go. Returns
	 * the number of deleted cache rows.
	 */
	public synchronized int clearEntriesRange(long fromTimeStamp, long toTimeStamp) {
		String[] timeStamps = {Long.toString(fromTimeStamp), Long.toString(toTimeStamp)};
		String whereClause = "cache_timestamp <= ? OR cache_timestamp >= ?";
		return database.delete(TABLE_TITLE_ADS_CACHE, whereClause, timeStamps);
	}

	public synchronized TitleInterstitialAd getAds(int titleId, long minTimestamp, long maxTimestamp) {
		Cursor cursor = null;
		String rawQuery;

		try {
			// Ads are loaded before the cache row is checked; they are returned only if that check
			// passes.
			List<InterstitialAd> interstitialAds = getInterstitialAds(titleId);

			rawQuery =  "id = ? AND cache_timestamp >= ? AND cache_timestamp <= ?";
			String[] selectArgs = new String[] { 
					String.valueOf(titleId),
					String.valueOf(minTimestamp),
					String.valueOf(maxTimestamp) };
			String[] projection = new String[] { COLUMN_TITLE_ID };
			cursor = database.query(TABLE_TITLE_ADS_CACHE, projection, rawQuery, selectArgs, null, null, null);
			// The title id is the primary key, so at most one row matches; with none in the time
			// range the result is null.
			return cursor.getCount() == 1 ? cursorToAds(cursor, interstitialAds) : null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public synchronized InterstitialAd getInterstitialAd(String id) {
		Cursor cursor = null;
		String rawQuery;
		try {
			// Ads are keyed by their id, so the list holds at most one entry; null means no such
			// ad.
			rawQuery =  COLUMN_INTERSTITIAL_ID + " = ? ";
			String[] selectArgs = new String[] { String.valueOf(id) };
			String[] projection = new String[] { 
					COLUMN_INTERSTITIAL_ID,
					COLUMN_INTERSTITIAL_NAME,
					COLUMN_INTERSTITIAL_TITLE_ID,
					COLUMN_INTERSTITIAL_SCRIPT_PORTRAIT,
					COLUMN_INTERSTITIAL_SCRIPT_LANDSCAPE,
					COLUMN_INTERSTITIAL_PAGES };
			cursor = database.query(TABLE_INTERSTITIAL_ADS, projection, rawQuery, selectArgs, null, null, null);
			List<InterstitialAd> list = cursorToInterstitialAds(cursor);
			if (list.isEmpty()) {
				return null;
			}
			return list.get(0);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public synchronized void saveAds(TitleInterstitialAd titleAd, long timestamp) {
		ContentValues titleAdValues = AdsDataSource.titleAdsValues(titleAd, timestamp);
		// The title row is written before its ads so that each ad row's foreign key finds its
		// parent.
		database.insertWithOnConflict(TABLE_TITLE_ADS_CACHE, null, titleAdValues, SQLiteDatabase.CONFLICT_REPLACE);
		for (InterstitialAd ad : titleAd.getInterstitialAds()) {
			ContentValues values = AdsDataSource.interstitialAdValues(ad);
			database.insertWithOnConflict(TABLE_INTERSTITIAL_ADS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}
}
