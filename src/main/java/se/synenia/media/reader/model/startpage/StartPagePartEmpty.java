/*
 * Describes a start page part of type "empty" whose carousel params come only from the JSON
 * "params" field, since the map constructor ignores its argument. It reports its type name and
 * title ids, and yields no on-screen component.
 */
package se.synenia.media.reader.model.startpage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.synenia.media.reader.widget.startpage.CarouselStartPageComponentParams;
import se.synenia.media.reader.widget.startpage.StartPageProgressComponent;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StartPagePartEmpty extends StartPagePart {

    public static final String componentName = "empty";

    @JsonProperty("params")
    public CarouselStartPageComponentParams params = null;

    public StartPagePartEmpty(Map<String, Object> jsonParams) {
    }

    public StartPagePartEmpty() {
    }

    @Override
    public String getComponentName() {
        return componentName;
    }

    @Override
    public List<Integer> getTitleIds() {
        // Returns a new empty list when the params hold no titles, so callers can iterate the
        // result directly; params itself is read without a check, so it must be set.
        return params.titles != null ? params.titles : new ArrayList<>();
    }

    @Override
    public StartPageProgressComponent createComponent() {
        // No component exists for this part, so callers get null here rather than a widget.
        return null;
    }
}
