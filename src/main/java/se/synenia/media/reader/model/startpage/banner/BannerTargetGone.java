/*
 * Banner target Jackson falls back to when the type is absent or unknown; it carries no data and
 * reports "gone".
 */
package se.synenia.media.reader.model.startpage.banner;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BannerTargetGone extends BannerTarget {

    public static final String componentName = "gone";

    @Override
    public String getTargetName() {
        return BannerTargetGone.componentName;
    }
}
