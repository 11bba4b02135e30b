/*
 * Rx transformer that writes each ad-set response carrying data into AdsStorage before passing it
 * downstream, so the stream and the cache stay in step.
 */
package se.synenia.media.reader.ads.storage;

import se.synenia.media.reader.ads.model.TitleInterstitialAd;
import se.synenia.media.reader.net.ApiResponse;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;

public class CacheAdsTransformer implements ObservableTransformer<ApiResponse<TitleInterstitialAd>, ApiResponse<TitleInterstitialAd>> {

    private final AdsStorage adsStorage;

    public CacheAdsTransformer(AdsStorage adsStorage) {
        this.adsStorage = adsStorage;
    }

    @Override
    public ObservableSource<ApiResponse<TitleInterstitialAd>> apply(Observable<ApiResponse<TitleInterstitialAd>> upstream) {
        return upstream
                .switchMap(ads -> {
                    TitleInterstitialAd data = ads.getData();
                    if (data != null) {
                        return adsStorage.saveInterstitialAds(data)
                                .andThen(Observable.just(ads));
                    } else {
                        return Observable.just(ads);
                    }
                });
    }

}
