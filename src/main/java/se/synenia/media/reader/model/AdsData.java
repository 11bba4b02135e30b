/*
 * Holds the interstitial ad list read from JSON through the shared Jackson mapper, ignoring
 * unknown keys.
 */
package se.synenia.media.reader.model;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.utils.JsonUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AdsData {
    private static final String TAG = AdsData.class.getSimpleName();

    /**
     * Starts as an empty list, so a document without this key yields no interstitials rather than
     * null.
     */
    @JsonProperty("interstitials")
    public List<InterstitialDTO> interstitials = new ArrayList<>();

    public AdsData() {

    }

    public AdsData(List<InterstitialDTO> interstitials) {
        this.interstitials = interstitials;
    }

    /**
     * Returns null for null input and for any parse failure, which is logged, so callers must
     * check for null.
     */
    public static AdsData fromJson(String json) {
        if (json == null) {
            return null;
        }
        try {
            return JsonUtils.getObjectMapper().readValue(json, AdsData.class);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }
}
