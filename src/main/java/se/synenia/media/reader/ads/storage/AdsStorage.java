/*
 * Contract for a local ad cache: load one ad by id or a title's ad set, save a title's set, and
 * clear old entries, all returning Rx types.
 */
package se.synenia.media.reader.ads.storage;

import se.synenia.media.reader.ads.model.InterstitialAd;
import se.synenia.media.reader.ads.model.TitleInterstitialAd;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;

public interface AdsStorage {
    Completable clearOldItems();
    Observable<InterstitialAd> loadInterstitialAd(String id);
    Observable<TitleInterstitialAd> loadInterstitialAds(int titleId);
    Completable saveInterstitialAds(TitleInterstitialAd ads);
}
