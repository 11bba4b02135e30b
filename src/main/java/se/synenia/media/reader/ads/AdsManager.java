/*
 * Loads interstitial ads for a title, first from local storage and then from the API, and emits at
 * most one result per request. For a whole title it first asks the has-ads loader whether the
 * title has ads at all, and only then reads storage and the API through LoadAdsTransformer. Single
 * ads by id use the same storage-then-API order. Old stored items can be cleared, and a failure
 * there is logged and not passed on.
 */
package se.synenia.media.reader.ads;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import se.synenia.media.reader.ads.api.AdsApi;
import se.synenia.media.reader.ads.hasadsloader.HasAdsLoader;
import se.synenia.media.reader.ads.model.InterstitialAd;
import se.synenia.media.reader.ads.model.TitleInterstitialAd;
import se.synenia.media.reader.ads.storage.AdsStorage;
import se.synenia.media.reader.ads.storage.CacheAdsTransformer;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;
import unnamed.Logger;

public class AdsManager {
    private static final String TAG = AdsManager.class.getSimpleName();

    private Logger logger;
    private AdsStorage adsStorage;
    private AdsApi adsApi;
    private HasAdsLoader hasAdsLoader;

    public AdsManager(Logger logger, AdsApi adsApi, @NonNull AdsStorage adsStorage,
                      HasAdsLoader hasAdsLoader) {
        this.logger = logger;
        this.adsStorage = adsStorage;
        this.adsApi = adsApi;
        this.hasAdsLoader = hasAdsLoader;
    }

    public Observable<TitleInterstitialAd> interstitialAds(int titleId) {
        // Only the first has-ads answer is used, and the final take(1) ends the stream after the
        // first ad list.
        return hasInterstitialAds(titleId)
                .compose(new LoadAdsTransformer())
                .take(1L);
    }

    public Observable<InterstitialAd> interstitialAd(int titleId, String adId) {
        // concat subscribes to the API only after storage completes with nothing, because take(1)
        // disposes the chain as soon as storage emits an ad.
        return Observable.concat(
                adsStorage.loadInterstitialAd(adId)
                        .doOnNext(ad ->
                                logger.debug(TAG, "Loaded ad " + adId + " for title " + titleId + " from storage")),
                adsApi.loadInterstitialAd(titleId, adId)
                        .doOnNext(ad ->
                                logger.debug(TAG, "Loaded ad " + adId + " for title " + titleId + " from API")))
                .take(1L);
    }

    private Observable<HasAdsLoader.HasAdsResult> hasInterstitialAds(int titleId) {
        return hasAdsLoader.hasAds(titleId).take(1L);
    }

    public Completable clearOldItems() {
        return adsStorage.clearOldItems()
                .doOnError(throwable -> logger.error(TAG, "Clear add items failed", throwable))
                .onErrorComplete();
    }

    public class LoadAdsTransformer implements ObservableTransformer<HasAdsLoader.HasAdsResult, TitleInterstitialAd> {
        @Override
        public ObservableSource<TitleInterstitialAd> apply(Observable<HasAdsLoader.HasAdsResult> hasInterstitialAd) {
            // switchMap drops a load in progress if a new has-ads result arrives; upstream take(1)
            // means only one result arrives here.
            return hasInterstitialAd.switchMap(hasAdsResult -> {
                int titleId = hasAdsResult.title;
                if (!hasAdsResult.hasAds) {
                    // A title without ads still yields one result, built only from the title id,
                    // so subscribers always get a value.
                    return Observable.just(new TitleInterstitialAd(titleId));
                }

                return Observable.concat(
                        adsStorage.loadInterstitialAds(titleId)
                                .doOnNext(titleInterstitialAd ->
                                        logger.debug(TAG, "Loaded ads for " + titleId + " from storage")),
                        adsApi.loadInterstitialAds(titleId)
                                .compose(new CacheAdsTransformer(adsStorage))
                                .map(interstitialAdTotalData -> {
                                    TitleInterstitialAd ad = interstitialAdTotalData.getData();
                                    if (ad != null) {
                                        return ad;
                                    } else {
                                        // An API result with no data becomes an empty ad list for
                                        // the title instead of a null item, which RxJava would
                                        // reject.
                                        return new TitleInterstitialAd(titleId, new ArrayList<>());
                                    }
                                })
                                .doOnNext(interstitialAd ->
                                        logger.debug(TAG, "Loaded ads for " + titleId + " from API " +
                                                interstitialAd))
                );
            });
        }
    }
}
