/*
 * Banner target of type "issue" whose "data" field names a title and an issue. getIssueIdentifier
 * combines the two into an IssueIdentifier, so data must be set before it is called.
 */
package se.synenia.media.reader.model.startpage.banner;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import se.synenia.media.reader.model.IssueIdentifier;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BannerTargetIssue extends BannerTarget {

    public static final String componentName = "issue";

    @JsonProperty("data")
    public BannerTargetIssueData data;

    public BannerTargetIssue() {
        this.data = null;
    }

    public IssueIdentifier getIssueIdentifier() {
        // Omitted JSON fields leave both numbers at their -1 defaults.
        return new IssueIdentifier(data.getTitle(), data.getIssue());
    }

    public String getTargetName() {
        return componentName;
    }
}
