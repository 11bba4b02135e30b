/*
 * Extends the inherited latest-issue parameters with display options read from the
 * "display_options" JSON field, exposed through a getter and a setter.
 */
package se.synenia.media.reader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SecondLatestIssueParams extends LatestIssueParams {
	@JsonProperty("display_options") private DisplayOptions mDisplayOptions;

	public DisplayOptions getDisplayOptions() {
		return mDisplayOptions;
	}

	public void setDisplayOptions(DisplayOptions displayOptions) {
		mDisplayOptions = displayOptions;
	}
}
