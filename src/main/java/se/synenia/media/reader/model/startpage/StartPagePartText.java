/*
 * Models the "text" start page part, whose params only Jackson sets from the "params" field, as
 * there is no map constructor. createComponent passes those params to a text component.
 */
package se.synenia.media.reader.model.startpage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import se.synenia.media.reader.widget.startpage.StartPageProgressComponent;
import se.synenia.media.reader.widget.startpage.TextStartPageComponent;
import se.synenia.media.reader.widget.startpage.TextStartPageComponentParams;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StartPagePartText extends StartPagePart {

    public static final String componentName = "text";

    @JsonProperty("params")
    public TextStartPageComponentParams params = null;


    @Override
    public String getComponentName() {
        return componentName;
    }

    @Override
    public StartPageProgressComponent createComponent() {
        // Params are null here when the JSON had no "params" field.
        return new TextStartPageComponent(params);
    }
}
