package se.synenia.media.reader.ads.api;

import se.synenia.media.reader.ads.model.InterstitialAd;
import se.synenia.media.reader.ads.model.TitleInterstitialAd;
import se.synenia.media.reader.net.ApiResponse;

import unnamed.ng0;

/**
 * Source of interstitial ads for a title, either as the whole set or as a single ad picked by id.
 */
public interface AdsApi {
    ng0<InterstitialAd> loadInterstitialAd(int titleId, String id);
    ng0<ApiResponse<TitleInterstitialAd>> loadInterstitialAds(int titleId);
}
