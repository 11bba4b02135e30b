/*
 * Jackson-mapped banner image entry pairing a size class with an image source and ignoring unknown
 * JSON fields; the constants name the size-class values sizeClass can hold.
 */
package se.synenia.media.reader.model.startpage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BannerImage {

    @JsonProperty("sizeClass")
    public String sizeClass = null;

    @JsonProperty("src")
    public String source = null;

    // Size classes:
    public static final String PHONE_PORTRAIT = "phone-portrait";
    public static final String PHONE_LANDSCAPE = "phone-landscape";
    public static final String TABLET_PORTRAIT = "tablet-portrait";
    public static final String TABLET_LANDSCAPE = "tablet-landscape";

}
