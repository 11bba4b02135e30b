/*
 * Banner target of type "link" whose "data" field carries the URL; data stays null when the JSON
 * has no "data" field.
 */
package se.synenia.media.reader.model.startpage.banner;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BannerTargetLink extends BannerTarget {

    public static final String componentName = "link";

    @JsonProperty("data")
    public BannerTargetLinkData data;

    public BannerTargetLink() {
        this.data = null;
    }

    @Override
    public String getTargetName() {
        return componentName;
    }
}
