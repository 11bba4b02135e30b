/*
 * Maps the interstitial-ad transfer objects of the prenly API model into the reader's ad model.
 * Each ad is tagged with the title id the caller passes in, not with a value read from the
 * transfer object. The single-ad path and the list path build InterstitialAd with the same six
 * fields in the same order.
 */
package se.synenia.media.reader.api.rest.converters;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.ads.model.InterstitialAd;
import se.synenia.media.reader.ads.model.TitleInterstitialAd;
import se.synenia.media.reader.utils.ArrayUtils;
import se.synenia.prenlyapi.api.model.InterstitialAdsResponseTO;
import se.synenia.prenlyapi.api.model.InterstitialAdsTO;

public class InterstitialAdConverter {

    /**
     * Returns null for a null input. Otherwise it copies uid, name, pages and both scripts,
     * placing titleId between pages and the portrait script.
     */
    public static InterstitialAd convertInterstitialAdTo(InterstitialAdsTO interstitialAdsTO, int titleId) {
        return interstitialAdsTO == null ? null :
                new InterstitialAd(interstitialAdsTO.getUid(), interstitialAdsTO.getName(), interstitialAdsTO.getPages(),
                        titleId, interstitialAdsTO.getScriptPortrait(), interstitialAdsTO.getScriptLandscape());
    }

    /**
     * Never returns null: a null response and a null ad list both yield a TitleInterstitialAd with
     * the given title id and a new empty list.
     */
    public static TitleInterstitialAd convertInterstitialAdToList(InterstitialAdsResponseTO interstitialAdsResponseTO,
                                                                  int titleId) {
        if (interstitialAdsResponseTO == null) {
            return new TitleInterstitialAd(titleId, new ArrayList<>());
        }

        List<InterstitialAdsTO> interstitialAdsTOList = interstitialAdsResponseTO.getInterstitialAds();
        if (interstitialAdsTOList == null) {
            return new TitleInterstitialAd(titleId, new ArrayList<>());
        }

        // The lambda repeats the mapping of convertInterstitialAdTo inline, so a field change must
        // be made in both places.
        List<InterstitialAd> interstitialAdList =
                ArrayUtils.convert(interstitialAdsTOList, ads -> new InterstitialAd(ads.getUid(), ads.getName(),
                        ads.getPages(), titleId, ads.getScriptPortrait(), ads.getScriptLandscape())
                );

        return new TitleInterstitialAd(titleId, interstitialAdList);
    }
}
