/*
 * Models the start page part with type name "dynamic", carrying title group params and a numeric
 * id read from JSON. createComponent passes both to the title group component.
 */
package se.synenia.media.reader.model.startpage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import se.synenia.media.reader.widget.startpage.StartPageProgressComponent;
import se.synenia.media.reader.widget.startpage.TitleGroupStartPageComponent;
import se.synenia.media.reader.widget.startpage.TitleGroupStartPageComponentParams;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StartPagePartTitleGroup extends StartPagePart {

    public static final String componentName = "dynamic";

    @JsonProperty("params")
    public TitleGroupStartPageComponentParams params = null;

    @JsonProperty("id")
    public int id;

    @Override
    public String getComponentName() {
        return componentName;
    }

    @Override
    public StartPageProgressComponent createComponent() {
        return new TitleGroupStartPageComponent(id, params);
    }
}
