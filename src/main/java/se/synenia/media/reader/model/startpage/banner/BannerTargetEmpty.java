/*
 * Banner target of type "empty" that carries no data and only reports its type name.
 */
package se.synenia.media.reader.model.startpage.banner;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BannerTargetEmpty extends BannerTarget {

    public static final String componentName = "empty";

    @Override
    public String getTargetName() {
        return BannerTargetEmpty.componentName;
    }
}
