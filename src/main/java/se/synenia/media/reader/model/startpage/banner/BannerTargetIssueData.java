/*
 * Holds the title and issue numbers of an issue banner target. Both start at -1 and keep it when
 * the JSON omits the field, so -1 marks a number that was not given.
 */
package se.synenia.media.reader.model.startpage.banner;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BannerTargetIssueData {

    @JsonProperty("title")
    public int title;

    @JsonProperty("issue")
    public int issue;

    public BannerTargetIssueData() {
        this.title = -1;
        this.issue = -1;
    }

    public int getIssue() {
        return issue;
    }

    public int getTitle() {
        return title;
    }
}
