package se.synenia.media.reader.database;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.synenia.media.reader.ads.model.InterstitialAd;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdsTableTest {

    @Test
    public void storedAdsAreReadBackWithTheirPages() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        InterstitialAdsTable.onCreate(db);
        db.execSQL("INSERT INTO title_interstitial_ads VALUES (7, 100)");
        db.execSQL("INSERT INTO interstitial_ads VALUES ('a1', 'Ad', '7', '0,3,12', 'p', 'l')");

        Cursor cursor = db.rawQuery("SELECT * FROM interstitial_ads", null);
        List<InterstitialAd> ads = InterstitialAdsTable.cursorToInterstitialAds(cursor);

        assertEquals(1, ads.size());
        assertEquals(Arrays.asList(0, 3, 12), ads.get(0).getPages());
        assertEquals(7, ads.get(0).getTitleId());
    }
}
