/*
 * Answers whether a title shows ads by checking whether its id is in the app configuration's
 * titlesWithAds list, mapping each configuration the manager emits to one result.
 */
package se.synenia.media.reader.ads.hasadsloader;

import java.util.List;

import se.synenia.media.reader.appconfigurationmanager.AppConfigurationManager;

import io.reactivex.rxjava3.core.Observable;

public class AppConfigHasAdsLoader implements HasAdsLoader {

    private AppConfigurationManager appConfigurationManager;

    public AppConfigHasAdsLoader(AppConfigurationManager appConfigurationManager) {
        this.appConfigurationManager = appConfigurationManager;
    }

    @Override
    public Observable<HasAdsResult> hasAds(int titleId) {
        return appConfigurationManager.requestAppConfiguration(false)
                .map(result -> {
                    // A null list means no title has ads; for example, titlesWithAds [3, 7] gives
                    // true for title 7 and false for title 5.
                    List<Integer> titleIds = result.appConfig.titlesWithAds;
                    return new HasAdsResult(titleId, titleIds != null && titleIds.contains(titleId));
                });
    }
}
