/*
 * Groups all interstitial ads of one title; it is the unit the ad API returns and the storage
 * saves and loads.
 */
package se.synenia.media.reader.ads.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TitleInterstitialAd {
    private int titleId;
    private List<InterstitialAd> interstitialAds;

    public TitleInterstitialAd(int titleId, List<InterstitialAd> interstitialAds) {
        this.titleId = titleId;
        this.interstitialAds = interstitialAds;
    }

    /**
     * Starts with an empty list, so a title with no ads yields no matches rather than a null list.
     */
    public TitleInterstitialAd(int titleId) {
        this.titleId = titleId;
        interstitialAds = new ArrayList<>();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TitleInterstitialAd that = (TitleInterstitialAd) o;
        // List equality is order-sensitive and element-wise through InterstitialAd.equals, so the
        // same ads in another order make unequal objects.
        return titleId == that.titleId &&
                Objects.equals(interstitialAds, that.interstitialAds);
    }

    public List<InterstitialAd> getInterstitialAds() {
        return new ArrayList<>(interstitialAds);
    }

    public int getTitleId() {
        return titleId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(titleId, interstitialAds);
    }

    @Override
    public String toString() {
        return "TitleInterstitialAd{" +
                "titleId=" + titleId +
                ", interstitialAds=" + interstitialAds +
                '}';
    }
}
