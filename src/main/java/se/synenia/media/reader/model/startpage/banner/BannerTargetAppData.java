/*
 * Carries the Android app id from the "android_app_id" JSON field, null until Jackson sets it.
 */
package se.synenia.media.reader.model.startpage.banner;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BannerTargetAppData {

    @JsonProperty("android_app_id")
    public String appId;

    public BannerTargetAppData() {
        this.appId = null;
    }
}
