/*
 * Holds one serialized start-page component: its name from "component" and its raw parameters from
 * "params". Unknown keys are ignored.
 */
package se.synenia.media.reader.widget.startpage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;

/**
 * Generic holder for serialized components.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ComponentHolder {

    @JsonProperty("component")
    public String                  name   = "";
    /**
     * null when the "params" key is absent. LinkedHashMap keeps the keys in their source order.
     */
    @JsonProperty("params")
    public LinkedHashMap<String, Object> params = null;
}
