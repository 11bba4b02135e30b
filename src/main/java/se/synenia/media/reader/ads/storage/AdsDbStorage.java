/*
 * Caches interstitial ads in a local database through AdsDataSource, stamping each save with the
 * current Unix time from TimeManager. Reads and clears pass a window from one hour before to one
 * hour after now, computed fresh at each call, so the window moves with the clock. Each operation
 * is deferred until subscription and does its database work then.
 */
package se.synenia.media.reader.ads.storage;

import se.synenia.media.reader.ads.model.InterstitialAd;
import se.synenia.media.reader.ads.model.TitleInterstitialAd;
import se.synenia.media.reader.database.AdsDataSource;
import se.synenia.media.reader.time.TimeManager;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import unnamed.DefaultLogger;
import unnamed.Logger;

public class AdsDbStorage implements AdsStorage {
    private static final String TAG = AdsDbStorage.class.getSimpleName();
    /**
     * Seconds, since it is added to Unix timestamps; for example, at now = 10000 the window runs
     * from 6400 to 13600.
     */
    private static final long CACHE_DURATION = 60L * 60L; // 1 hour

    private TimeManager timeManager;
    private AdsDataSource adsDataSource;
    private Logger logger = new DefaultLogger();

    public AdsDbStorage(TimeManager timeManager) {
        this(timeManager, new AdsDataSource());
    }

    public AdsDbStorage(TimeManager timeManager, AdsDataSource adsDataSource) {
        this.timeManager = timeManager;
        this.adsDataSource = adsDataSource;
    }

    private long invalidItemsUnixTime() {
        return timeManager.getCurrentUnixTimestamp() + CACHE_DURATION;
    }

    private long staleItemsUnixTime() {
        return timeManager.getCurrentUnixTimestamp() - CACHE_DURATION;
    }

    @Override
    public Completable clearOldItems() {
        // Any exception from the data source is logged and swallowed, so this Completable
        // completes rather than errors.
        return Completable.fromAction(() -> {
            try {
                int cleared = adsDataSource.clearEntriesRange(
                        staleItemsUnixTime(), invalidItemsUnixTime());

                if (cleared > 0) {
                    logger.debug(TAG, "Removed " + cleared + " ads from database");
                }
            } catch (Exception e) {
                logger.log(TAG, "Failed to remove cached ads", e);
            }
        });
    }

    @Override
    public Observable<InterstitialAd> loadInterstitialAd(String id) {
        return Observable.create(emitter -> {
            InterstitialAd ad = adsDataSource.getInterstitialAd(id);
            // A missing row yields an empty stream; completion is sent in either case, so a miss
            // still terminates.
            if (ad != null && !emitter.isDisposed()) {
                emitter.onNext(ad);
            }
            emitter.onComplete();
        });
    }

    @Override
    public Observable<TitleInterstitialAd> loadInterstitialAds(int titleId) {
        return Observable.create(emitter -> {
            // Uses the same window as clearOldItems, computed when the subscriber subscribes.
            TitleInterstitialAd titleAd = adsDataSource.getAds(titleId, staleItemsUnixTime(), invalidItemsUnixTime());
            if (titleAd != null && !emitter.isDisposed()) {
                emitter.onNext(titleAd);
            }
            emitter.onComplete();
        });
    }

    @Override
    public Completable saveInterstitialAds(TitleInterstitialAd ads) {
        return Completable.fromAction(() -> adsDataSource.saveAds(ads, timeManager.getCurrentUnixTimestamp()));
    }
}
