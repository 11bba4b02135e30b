package se.synenia.media.reader.ads;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import se.synenia.media.reader.ads.api.AdsApi;
import se.synenia.media.reader.ads.hasadsloader.HasAdsLoader;
import se.synenia.media.reader.ads.model.InterstitialAd;
import se.synenia.media.reader.ads.model.TitleInterstitialAd;
import se.synenia.media.reader.ads.storage.AdsStorage;
import se.synenia.media.reader.ads.storage.CacheAdsTransformer;

import unnamed.fg0;
import unnamed.hu0;
import unnamed.ng0;
import unnamed.rg0;
import unnamed.sg0;

public class AdsManager {
    private static final String TAG = AdsManager.class.getSimpleName();

    private hu0 logger;
    private AdsStorage adsStorage;
    private AdsApi adsApi;
    private HasAdsLoader hasAdsLoader;

    public AdsManager(hu0 logger, AdsApi adsApi, @NonNull AdsStorage adsStorage,
                      HasAdsLoader hasAdsLoader) {
        this.logger = logger;
        this.adsStorage = adsStorage;
        this.adsApi = adsApi;
        this.hasAdsLoader = hasAdsLoader;
    }

    public ng0<TitleInterstitialAd> interstitialAds(int titleId) {
        // Only the first result is taken, so the stream ends after one TitleInterstitialAd.
        return hasInterstitialAds(titleId)
                .m(new LoadAdsTransformer())
                .Z(1L);
    }

    public ng0<InterstitialAd> interstitialAd(int titleId, String adId) {
        // Storage is tried before the API; only the first ad emitted is kept, so the API load is
        // not needed when storage already has the ad.
        return ng0.n(
                adsStorage.loadInterstitialAd(adId)
                        .y(ad ->
                                logger.a(TAG, "Loaded ad " + adId + " for title " + titleId + " from storage")),
                adsApi.loadInterstitialAd(titleId, adId)
                        .y(ad ->
                                logger.a(TAG, "Loaded ad " + adId + " for title " + titleId + " from API")))
                .Z(1L);
    }

    private ng0<HasAdsLoader.HasAdsResult> hasInterstitialAds(int titleId) {
        // Only the first has-ads answer is used per call.
        return hasAdsLoader.hasAds(titleId).Z(1L);
    }

    public fg0 clearOldItems() {
        // Failures are logged and then suppressed, so the returned completable does not report an
        // error.
        return adsStorage.clearOldItems()
                .f(throwable -> logger.c(TAG, "Clear add items failed", throwable))
                .j();
    }

    public class LoadAdsTransformer implements sg0<HasAdsLoader.HasAdsResult, TitleInterstitialAd> {
        @Override
        public rg0<TitleInterstitialAd> apply(ng0<HasAdsLoader.HasAdsResult> hasInterstitialAd) {
            return hasInterstitialAd.X(hasAdsResult -> {
                int titleId = hasAdsResult.title;
                // A title without ads gets an empty TitleInterstitialAd and neither storage nor
                // API is queried.
                if (!hasAdsResult.hasAds) {
                    return ng0.H(new TitleInterstitialAd(titleId));
                }

                return ng0.n(
                        adsStorage.loadInterstitialAds(titleId)
                                .y(titleInterstitialAd ->
                                        logger.a(TAG, "Loaded ads for " + titleId + " from storage")),
                        adsApi.loadInterstitialAds(titleId)
                                .m(new CacheAdsTransformer(adsStorage))
                                .I(interstitialAdTotalData -> {
                                    TitleInterstitialAd ad = interstitialAdTotalData.getData();
                                    if (ad != null) {
                                        return ad;
                                    } else {
                                        return new TitleInterstitialAd(titleId, new ArrayList<>());
                                    }
                                })
                                .y(interstitialAd ->
                                        logger.a(TAG, "Loaded ads for " + titleId + " from API " +
                                                interstitialAd))
                );
            });
        }
    }
}
