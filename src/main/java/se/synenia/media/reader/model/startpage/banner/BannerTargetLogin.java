/*
 * Banner target of type "login" that carries no data and only reports its type name.
 */
package se.synenia.media.reader.model.startpage.banner;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BannerTargetLogin extends BannerTarget {

    public static final String componentName = "login";

    @Override
    public String getTargetName() {
        return BannerTargetLogin.componentName;
    }
}
