/*
 * Models a start page part of type "historical" whose settings are carousel params. Jackson can
 * fill them from the "params" field, or the map constructor can build them from loosely typed JSON
 * values. It reports its type name and title ids, and hands the same params object to the carousel
 * component it builds.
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
public class StartPagePartHistorical extends StartPagePart {

    public static final String componentName = "historical";

    @JsonProperty("params")
    public CarouselStartPageComponentParams params = null;

    public StartPagePartHistorical(Map<String, Object> jsonParams) {
        // Converts the raw map into typed carousel params; getTitleIds and createComponent both
        // read the result.
        this.params = CarouselStartPageComponentParams.fromMap(jsonParams);
    }

    public StartPagePartHistorical() {
    }

    @Override
    public String getComponentName() {
        return componentName;
    }

    @Override
    public List<Integer> getTitleIds() {
        // An empty list stands in when no titles were given, so callers never see null from this
        // method.
        return params.titles != null ? params.titles : new ArrayList<Integer>();
    }

    @Override
    public StartPageProgressComponent createComponent() {
        return new CarouselStartPageComponent(params);
    }
}
