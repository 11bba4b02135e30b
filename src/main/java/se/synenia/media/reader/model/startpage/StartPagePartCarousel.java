/*
 * Generic carousel start-page part, filled by Jackson or from a raw property map, that builds a
 * CarouselStartPageComponent from its params and supplies title ids and an issue limit for
 * preloading.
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
public class StartPagePartCarousel extends StartPagePart {

    @JsonProperty("params")
    public CarouselStartPageComponentParams params = null;

    /**
     * Stays -1 when the JSON has no id.
     */
    @JsonProperty("id")
    public int id = -1;

    public static final String componentName = "carousel";

    public StartPagePartCarousel() {

    }

    public StartPagePartCarousel(Map<String, Object> properties) {
        params = CarouselStartPageComponentParams.fromMap(properties);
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
        // params must be non-null; the params' own titles list is returned, so changes to it reach
        // params.
        if (params.titles != null) {
            return params.titles;
        }
        else {
            return new ArrayList<>();
        }
    }

    /**
     * E.g. issueLimit 4 stays 4, while 0, the int default when unset, becomes 10.
     */
    @Override
    public int getIssueLimit() {
        return params.issueLimit == 0 ? 10 : params.issueLimit;  // Falls back to 10 when no limit is set
    }

}
