/*
 * Contract for asking whether a title has ads; the result carries the title id with its flag so
 * callers can match answers to requests.
 */
package se.synenia.media.reader.ads.hasadsloader;

import io.reactivex.rxjava3.core.Observable;

public interface HasAdsLoader {
    class HasAdsResult {
        public final boolean hasAds;
        public final int title;

        public HasAdsResult(int title, boolean hasAds) {
            this.hasAds = hasAds;
            this.title = title;
        }
    }

    Observable<HasAdsResult> hasAds(int titlePrenlyId);
}
