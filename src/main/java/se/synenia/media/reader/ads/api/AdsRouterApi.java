/*
 * Serves interstitial ads from the PrenlyApi request for a title. The list call passes that
 * request through with errors turned into completion, and the single-ad call reuses the list call
 * and filters it by id.
 */
package se.synenia.media.reader.ads.api;

import se.synenia.media.reader.ads.model.InterstitialAd;
import se.synenia.media.reader.ads.model.TitleInterstitialAd;
import se.synenia.media.reader.api.PrenlyApi;
import se.synenia.media.reader.net.ApiResponse;

import io.reactivex.rxjava3.core.Observable;

/**
 * Routes ad requests to Prenly Api calls.
 */
public class AdsRouterApi implements AdsApi {
    private PrenlyApi api;

    public AdsRouterApi(PrenlyApi api) {
        this.api = api;
    }

    @Override
    public Observable<InterstitialAd> loadInterstitialAd(int titleId, String id) {
        // Picks the first ad in the response whose id equals the given id. It emits nothing when
        // the response has no data, when no ad matches, or when the request failed.
        return loadInterstitialAds(titleId)
                .switchMap(ads -> {
                    TitleInterstitialAd data = ads.getData();
                    if (data != null) {
                        for (InterstitialAd ad : data.getInterstitialAds()) {
                            if (ad.getId().equals(id)) {
                                return Observable.just(ad);
                            }
                        }
                    }
                    return Observable.empty();
                });

    }

    @Override
    public Observable<ApiResponse<TitleInterstitialAd>> loadInterstitialAds(int titleId) {
        // A failed request completes empty instead of erroring.
        return api.requestInterstitialAds(titleId).onErrorComplete();
    }
}
