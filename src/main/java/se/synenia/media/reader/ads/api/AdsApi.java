/*
 * Declares the ad-fetching contract: one call returns a title's whole interstitial ad set wrapped
 * in a response, the other a single ad by id.
 */
package se.synenia.media.reader.ads.api;

import se.synenia.media.reader.ads.model.InterstitialAd;
import se.synenia.media.reader.ads.model.TitleInterstitialAd;
import se.synenia.media.reader.net.ApiResponse;

import io.reactivex.rxjava3.core.Observable;

public interface AdsApi {
    Observable<InterstitialAd> loadInterstitialAd(int titleId, String id);
    Observable<ApiResponse<TitleInterstitialAd>> loadInterstitialAds(int titleId);
}
