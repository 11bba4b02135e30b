/*
 * Carries the URL from the JSON "url" field of a link banner target, null when absent.
 */
package se.synenia.media.reader.model.startpage.banner;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BannerTargetLinkData {

    @JsonProperty("url")
    public String url;

    public BannerTargetLinkData() {
        this.url = null;
    }
}
