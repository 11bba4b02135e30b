package se.synenia.media.reader.ads.api;

import se.synenia.media.reader.ads.model.InterstitialAd;
import se.synenia.media.reader.ads.model.TitleInterstitialAd;
import se.synenia.media.reader.api.PrenlyApi;
import se.synenia.media.reader.net.ApiResponse;

import unnamed.ng0;

/**
 * Routes ad requests to Prenly Api calls.
 */
public class AdsRouterApi implements AdsApi {
    private PrenlyApi api;

    public AdsRouterApi(PrenlyApi api) {
        this.api = api;
    }

    @Override
    public ng0<InterstitialAd> loadInterstitialAd(int titleId, String id) {
        // Fetches the title's full ad list and searches it locally, so each single-ad lookup costs
        // one full list request.
        return loadInterstitialAds(titleId)
                .X(ads -> {
                    TitleInterstitialAd data = ads.getData();
                    if (data != null) {
                        for (InterstitialAd ad : data.getInterstitialAds()) {
                            // Calls equals on the ad's id, so an ad with a null id throws here;
                            // the requested id itself may be null.
                            if (ad.getId().equals(id)) {
                                return ng0.H(ad);
                            }
                        }
                    }
                    // A missing ad or a response without data completes empty instead of erroring.
                    return ng0.z();
                });

    }

    @Override
    public ng0<ApiResponse<TitleInterstitialAd>> loadInterstitialAds(int titleId) {
        // Keeps only the first emission of the underlying request.
        return api.requestInterstitialAds(titleId).M();
    }
}
