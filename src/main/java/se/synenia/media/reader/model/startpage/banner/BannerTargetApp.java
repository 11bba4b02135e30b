/*
 * Banner target of type "application" whose app data comes from the JSON "data" field. getAppId
 * reads the id through that data, so it must be set first.
 */
package se.synenia.media.reader.model.startpage.banner;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BannerTargetApp extends BannerTarget {

    public static final String componentName = "application";

    @JsonProperty("data")
    public BannerTargetAppData data;

    public BannerTargetApp() {
        this.data = null;
    }

    public String getAppId() {
        return data.appId;
    }

    @Override
    public String getTargetName() {
        return componentName;
    }
}
