/*
 * Holds a banner's settings from JSON: its list of images and the target that says what the banner
 * leads to, each null when its field is absent.
 */
package se.synenia.media.reader.model.startpage.banner;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import se.synenia.media.reader.model.startpage.BannerImage;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BannerParams {

    @JsonProperty("images")
    public List<BannerImage> images = null;

    @JsonProperty("target")
    public BannerTarget target = null;
}
