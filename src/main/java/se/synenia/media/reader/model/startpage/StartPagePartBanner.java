/*
 * Banner start-page part that Jackson fills from the "params" JSON field and that builds a
 * BannerStartPageComponent from those params. For preloading it reports the issue and title ids of
 * a banner whose target is an issue; any other target, or missing params, yields empty lists.
 */
package se.synenia.media.reader.model.startpage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.startpage.banner.BannerParams;
import se.synenia.media.reader.model.startpage.banner.BannerTarget;
import se.synenia.media.reader.model.startpage.banner.BannerTargetIssue;
import se.synenia.media.reader.widget.startpage.BannerStartPageComponent;
import se.synenia.media.reader.widget.startpage.StartPageProgressComponent;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StartPagePartBanner extends StartPagePart {

    @JsonProperty("params")
    public BannerParams params = null;

    public static final String componentName = "banner";

    @Override
    public String getComponentName() {
        return componentName;
    }

    @Override
    public StartPageProgressComponent createComponent() {
        return new BannerStartPageComponent(params);
    }

    /**
     * One issue, matching the single issue a banner target can name.
     */
    @Override
    public int getIssueLimit() {
        return 1;
    }

    /**
     * Only a positive id is added; e.g. issue id 42 gives [42] and issue id 0 gives []. An issue
     * target must carry a non-null issue identifier.
     */
    @Override
    public List<Integer> getIssues() {
        List<Integer> r = new ArrayList<>();
        if (params != null) {
            BannerTarget target = params.target;
            if (target instanceof BannerTargetIssue) {
                IssueIdentifier issueIdentifier = ((BannerTargetIssue) target).getIssueIdentifier();
                if (issueIdentifier.getIssueId() > 0) {
                    r.add(issueIdentifier.getIssueId());
                }
            }
        }
        return r;
    }

    @Override
    public List<Integer> getTitleIds() {
        // Same path as getIssues(), keyed on the title id instead.
        List<Integer> r = new ArrayList<>();
        if (params != null) {
            BannerTarget target = params.target;
            if (target instanceof BannerTargetIssue) {
                IssueIdentifier issueIdentifier = ((BannerTargetIssue) target).getIssueIdentifier();
                if (issueIdentifier.getTitleId() > 0) {
                    r.add(issueIdentifier.getTitleId());
                }
            }
        }
        return r;
    }
}
