/*
 * Medium carousel start-page part registered under "carousel-extra-large": it builds a
 * CarouselStartPageComponent from its params, its map constructor sets the size to "medium", and
 * the issue limit is fixed.
 */
package se.synenia.media.reader.model.startpage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.synenia.media.reader.widget.startpage.CarouselStartPageComponent;
import se.synenia.media.reader.widget.startpage.CarouselStartPageComponentParams;
import se.synenia.media.reader.widget.startpage.StartPageProgressComponent;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StartPagePartCarouselMedium extends StartPagePart {

    @JsonProperty("params")
    public CarouselStartPageComponentParams params = null;

    public static final String componentName = "carousel-extra-large";

    public StartPagePartCarouselMedium() {

    }

    /**
     * Only this constructor sets the size; a Jackson-built instance keeps whatever size its params
     * carry.
     */
    public StartPagePartCarouselMedium(Map<String, Object> properties) {
        params = CarouselStartPageComponentParams.fromMap(properties);
        params.setSize("medium");
    }

    @Override
    public String getComponentName() {
        return componentName;
    }

    @Override
    public StartPageProgressComponent createComponent() {
        return new CarouselStartPageComponent(params);
    }

    @Override
    public List<Integer> getTitleIds() {
        // params must be non-null; the params' own titles list is returned.
        if (params.titles != null) {
            return params.titles;
        }
        else {
            return new ArrayList<>();
        }
    }

    @Override
    public int getIssueLimit() {
        // Fixed at 10; params.issueLimit is not consulted.
        return 10;
    }

}
