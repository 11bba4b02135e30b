package se.synenia.prenlyapi.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The active interstitial ads of one title.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InterstitialAdsResponseTO {

  /**
   * Null when the key is missing.
   */
  @JsonProperty("interstitial_ads")
  private List<InterstitialAdsTO> interstitialAds;

  /**
   * Returns the field itself, not a copy. Callers must check for null.
   */
  public List<InterstitialAdsTO> getInterstitialAds() {
    return interstitialAds;
  }
}
