package se.synenia.media.reader.model.startpage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.synenia.media.reader.widget.startpage.StartPageProgressComponent;

/**
 * The "component" property selects the subclass; a missing or unknown value deserializes as
 * StartPagePartEmpty.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "component", defaultImpl = StartPagePartEmpty.class)
@JsonSubTypes({
    @JsonSubTypes.Type(value = StartPagePartLatestIssueHeader.class, name = "issue-header"),
    @JsonSubTypes.Type(value = StartPagePartSingleIssue.class, name = "single-issue"),
    @JsonSubTypes.Type(value = StartPagePartBanner.class, name = StartPagePartBanner.componentName),
    @JsonSubTypes.Type(value = StartPagePartText.class, name = "text"),
    @JsonSubTypes.Type(value = StartPagePartCarouselLarge.class, name = StartPagePartCarouselLarge.componentName),
    @JsonSubTypes.Type(value = StartPagePartCarouselMedium.class, name = StartPagePartCarouselMedium.componentName),
    @JsonSubTypes.Type(value = StartPagePartCarouselSmall.class, name = StartPagePartCarouselSmall.componentName),
    @JsonSubTypes.Type(value = StartPagePartCarousel.class, name = StartPagePartCarousel.componentName),
    @JsonSubTypes.Type(value = StartPagePartTitleGroup.class, name = "dynamic"),
    @JsonSubTypes.Type(value = StartPagePartHistorical.class, name = "historical"),
    @JsonSubTypes.Type(value = StartPagePartEmpty.class, name = "empty")
})

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class StartPagePart {

    /**
     * Returns the name of the component (StartPageComponent) represented by this part, for deserialization use.
     *
     * @return The component name as a string.
     */
    abstract public String getComponentName();

    /**
     * Creates a new component representing this.
     */
    abstract public StartPageProgressComponent createComponent();

    /**
     * Gets a list of titlesIds that are used by this part, and might ideally be preloaded.
     *
     * @return List of ints representing title ids.
     */
    public List<Integer> getTitleIds() {
        // A fresh list each call, so callers may modify it.
        return new ArrayList<>();
    }

    /**
     * Gets a list of issues that are used by this part, and might ideally be preloaded.
     *
     * @return List of ints representing issue ids.
     */
    public List<Integer> getIssues() {
        return new ArrayList<>();
    }

    /**
     * Gets the number of issues to be fetched and used with the getIssues function to determine IDs.
     *
     * @return Number of issues to fetch.
     */
    public int getIssueLimit() {
        return 1;
    }

    // Builds a part from a component name and its params. Unlike JSON deserialization, unknown
    // names and "empty" return null here instead of StartPagePartEmpty, and a null name throws.
    public static StartPagePart fromName(String componentName, Map<String, Object> params) {
        switch (componentName) {
            case "issue-header":
                return new StartPagePartLatestIssueHeader(params);
            case "single-issue":
                return new StartPagePartSingleIssue(params);
            case StartPagePartBanner.componentName:
                // Banner and text parts ignore params here, so their fields stay at their
                // defaults.
                return new StartPagePartBanner();
            case "text":
                return new StartPagePartText();
            case StartPagePartCarouselLarge.componentName:
                return new StartPagePartCarouselLarge(params);
            case StartPagePartCarouselMedium.componentName:
                return new StartPagePartCarouselMedium(params);
            case StartPagePartCarouselSmall.componentName:
                return new StartPagePartCarouselSmall(params);
            case StartPagePartCarousel.componentName:
                return new StartPagePartCarousel(params);
            case "dynamic":
                return new StartPagePartTitleGroup();
            case "historical":
                return new StartPagePartHistorical(params);
        }
        return null;
    }
}
