package se.synenia.media.reader.ads.storage;

import se.synenia.media.reader.ads.model.InterstitialAd;
import se.synenia.media.reader.ads.model.TitleInterstitialAd;
import se.synenia.media.reader.database.AdsDataSource;
import se.synenia.media.reader.time.TimeManager;

import unnamed.fg0;
import unnamed.gu0;
import unnamed.hu0;
import unnamed.ng0;
import unnamed.pg0;

/**
 * Database cache of ads in which a saved entry is valid for one hour.
 */
public class AdsDbStorage implements AdsStorage {
    private static final String TAG = AdsDbStorage.class.getSimpleName();
    /**
     * The value is in seconds to match the Unix timestamps from the TimeManager: 3600.
     */
    private static final long CACHE_DURATION = 60L * 60L; // 1 hour

    private TimeManager timeManager;
    private AdsDataSource adsDataSource;
    private hu0 logger = new gu0();

    public AdsDbStorage(TimeManager timeManager) {
        this(timeManager, new AdsDataSource());
    }

    public AdsDbStorage(TimeManager timeManager, AdsDataSource adsDataSource) {
        this.timeManager = timeManager;
        this.adsDataSource = adsDataSource;
    }

    /**
     * This is now plus one hour; a saved timestamp above it lies in the future.
     */
    private long invalidItemsUnixTime() {
        return timeManager.getCurrentUnixTimestamp() + CACHE_DURATION;
    }

    /**
     * This is now minus one hour; a saved timestamp below it is expired.
     */
    private long staleItemsUnixTime() {
        return timeManager.getCurrentUnixTimestamp() - CACHE_DURATION;
    }

    @Override
    public fg0 clearOldItems() {
        // Errors are logged and swallowed, so the returned completable never fails from a database
        // error.
        return fg0.i(() -> {
            try {
                // Passes the stale and future bounds to the data source. At time 10000 the bounds
                // are 6400 and 13600.
                int cleared = adsDataSource.clearEntriesRange(
                        staleItemsUnixTime(), invalidItemsUnixTime());

                if (cleared > 0) {
                    logger.a(TAG, "Removed " + cleared + " ads from database");
                }
            } catch (Exception e) {
                logger.d(TAG, "Failed to remove cached ads", e);
            }
        });
    }

    @Override
    public ng0<InterstitialAd> loadInterstitialAd(String id) {
        return ng0.p(emitter -> {
            InterstitialAd ad = adsDataSource.getInterstitialAd(id);
            // Skips the emission when the subscriber has already disposed, and still completes
            // either way.
            if (ad != null && !emitter.b()) {
                emitter.onNext(ad);
            }
            emitter.onComplete();
        });
    }

    @Override
    public ng0<TitleInterstitialAd> loadInterstitialAds(int titleId) {
        return ng0.p(emitter -> {
            // Only entries whose saved time lies inside the one-hour window count; when none does,
            // the result completes empty.
            TitleInterstitialAd titleAd = adsDataSource.getAds(titleId, staleItemsUnixTime(), invalidItemsUnixTime());
            if (titleAd != null && !emitter.b()) {
                emitter.onNext(titleAd);
            }
            emitter.onComplete();
        });
    }

    @Override
    public fg0 saveInterstitialAds(TitleInterstitialAd ads) {
        // The current time is read when the save runs, not when this method is called.
        return fg0.i(() -> adsDataSource.saveAds(ads, timeManager.getCurrentUnixTimestamp()));
    }
}
