package se.synenia.media.reader.ads.storage;

import se.synenia.media.reader.ads.model.TitleInterstitialAd;
import se.synenia.media.reader.net.ApiResponse;

import unnamed.ng0;
import unnamed.rg0;
import unnamed.sg0;

/**
 * Writes each successful ads response into storage before passing it on downstream.
 */
public class CacheAdsTransformer implements sg0<ApiResponse<TitleInterstitialAd>, ApiResponse<TitleInterstitialAd>> {

    private final AdsStorage adsStorage;

    public CacheAdsTransformer(AdsStorage adsStorage) {
        this.adsStorage = adsStorage;
    }

    @Override
    public rg0<ApiResponse<TitleInterstitialAd>> apply(ng0<ApiResponse<TitleInterstitialAd>> upstream) {
        return upstream
                .X(ads -> {
                    TitleInterstitialAd data = ads.getData();
                    if (data != null) {
                        // The response is emitted only after the save completes, so a failed save
                        // fails the stream and the response is lost.
                        return adsStorage.saveInterstitialAds(data)
                                .c(ng0.H(ads));
                    } else {
                        return ng0.H(ads);
                    }
                });
    }

}
