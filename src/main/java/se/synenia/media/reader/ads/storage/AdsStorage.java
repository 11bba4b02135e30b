package se.synenia.media.reader.ads.storage;

import se.synenia.media.reader.ads.model.InterstitialAd;
import se.synenia.media.reader.ads.model.TitleInterstitialAd;

import unnamed.fg0;
import unnamed.ng0;

/**
 * Local store for ads: loads complete empty when nothing is cached.
 */
public interface AdsStorage {
    fg0 clearOldItems();
    ng0<InterstitialAd> loadInterstitialAd(String id);
    ng0<TitleInterstitialAd> loadInterstitialAds(int titleId);
    fg0 saveInterstitialAds(TitleInterstitialAd ads);
}
