/*
 * Root of the banner target types; Jackson picks the subclass whose componentName matches the JSON
 * "type" field. A type that is absent or not listed yields BannerTargetGone through defaultImpl.
 */
package se.synenia.media.reader.model.startpage.banner;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = BannerTargetGone.class)
@JsonSubTypes({
        @JsonSubTypes.Type(value = BannerTargetIssue.class, name = BannerTargetIssue.componentName),
        @JsonSubTypes.Type(value = BannerTargetLink.class, name = BannerTargetLink.componentName),
        @JsonSubTypes.Type(value = BannerTargetLogin.class, name = BannerTargetLogin.componentName),
        @JsonSubTypes.Type(value = BannerTargetApp.class, name = BannerTargetApp.componentName),
        @JsonSubTypes.Type(value = BannerTargetEmpty.class, name = BannerTargetEmpty.componentName),
})
abstract public class BannerTarget {
    // Subclasses return their own componentName, so a listed subtype reports the type value that
    // chose it and the fallback reports "gone".
    abstract public String getTargetName();
}
