/*
 * Models the "single-issue" start page part, whose params name titles and one issue id. Besides
 * its type name and title ids, it caps the issue count at one and turns the issue id into a list
 * of that one issue. An issue id of -1 means no issue is chosen, and getIssues then returns null.
 * The component it builds takes the same params.
 */
package se.synenia.media.reader.model.startpage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.synenia.media.reader.widget.startpage.SingleIssueStartPageComponent;
import se.synenia.media.reader.widget.startpage.SingleIssueStartPageComponentParams;
import se.synenia.media.reader.widget.startpage.StartPageProgressComponent;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StartPagePartSingleIssue extends StartPagePart {

    public static final String componentName = "single-issue";

    @JsonProperty("params")
    public SingleIssueStartPageComponentParams params = null;

    public StartPagePartSingleIssue(Map<String, Object> jsonParams) {
        this.params = SingleIssueStartPageComponentParams.fromMap(jsonParams);
    }

    public StartPagePartSingleIssue() {
    }

    @Override
    public String getComponentName() {
        return componentName;
    }

    @Override
    public List<Integer> getTitleIds() {
        return params.titles != null ? params.titles : new ArrayList<Integer>();
    }

    @Override
    public int getIssueLimit() {
        // A single-issue part asks for at most one issue.
        return 1;
    }

    @Override
    public List<Integer> getIssues() {
        // -1 marks an unset issue id and maps to null, not to an empty list; for example an
        // issueId of 42 gives the list [42].
        if ( params.issueId == -1) {
            return null;
        } else {
            Integer issue = params.issueId;
            List<Integer> issues = new ArrayList<>();
            issues.add(issue);
            return issues;
        }
    }

    @Override
    public StartPageProgressComponent createComponent() {
        return new SingleIssueStartPageComponent(params);
    }
}
