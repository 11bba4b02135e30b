package se.synenia.prenlyapi.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The templates asked for by name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TemplateResponseTO {

  @JsonProperty("templates")
  private List<TemplateInfoTO> templates = new ArrayList<>();

  /**
   * Returns a copy, empty when null.
   */
  public List<TemplateInfoTO> getTemplates() {
    // A JSON null overrides the empty default. Callers always get a list they may change.
    if (templates == null) {
      return new ArrayList<>();
    }
    return new ArrayList<>(templates);
  }
}
