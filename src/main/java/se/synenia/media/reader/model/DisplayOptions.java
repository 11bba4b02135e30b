/*
 * Carries two flags read from JSON, whether a prepublished issue exists and whether to show
 * always; unknown fields are ignored and both flags are false when absent. The setters let the
 * flags be changed after parsing.
 */
package se.synenia.media.reader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class DisplayOptions {

    @JsonProperty("prepublished_issue_exists")
    private boolean mPrepublishedIssueExists;
    @JsonProperty("show_always")
    private boolean mShowAlways;

    public boolean getPrepublishedIssueExists() {
        return mPrepublishedIssueExists;
    }

    public boolean getShowAlways() {
        return mShowAlways;
    }

    public void setPrepublishedIssueExists(boolean prepublishedIssueExists) {
        this.mPrepublishedIssueExists = prepublishedIssueExists;
    }

    public void setShowAlways(boolean showAlways) {
        this.mShowAlways = showAlways;
    }
}
