/*
 * Models the "issue-header" start page part, holding latest-issue params set by Jackson or built
 * from a raw map. Title ids come from those params. createComponent wraps the same params in a
 * latest issue header component, so a change to the params object is seen by both.
 */
package se.synenia.media.reader.model.startpage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.synenia.media.reader.model.LatestIssueParams;
import se.synenia.media.reader.widget.startpage.LatestIssueHeaderStartPageComponent;
import se.synenia.media.reader.widget.startpage.StartPageProgressComponent;

@SuppressWarnings("WeakerAccess")
@JsonIgnoreProperties(ignoreUnknown = true)
public class StartPagePartLatestIssueHeader extends StartPagePart {

    public static final String componentName = "issue-header";

    @JsonProperty("params")
    public LatestIssueParams params = null;

    public StartPagePartLatestIssueHeader(Map<String, Object> jsonParams) {
        // Builds the params once from the map; getTitleIds and createComponent read this object
        // without a null check.
        this.params = LatestIssueParams.fromMap(jsonParams);
    }

    public StartPagePartLatestIssueHeader() {
    }

    @Override
    public String getComponentName() {
        return componentName;
    }

    @Override
    public List<Integer> getTitleIds() {
        // Calls getTitles twice, returning its list when non-null and otherwise a new empty list.
        return params.getTitles() != null ? params.getTitles() : new ArrayList<Integer>();
    }

    @Override
    public StartPageProgressComponent createComponent() {
        return new LatestIssueHeaderStartPageComponent(params);
    }
}
