package se.synenia.prenlyapi.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The titles available to the user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AvailableTitlesListResponseTO {

  @JsonProperty("titles")
  private List<AvailableTitlesTO> titles = new ArrayList<>();

  /**
   * Returns a copy, empty when null.
   */
  public List<AvailableTitlesTO> getTitles() {
    // An explicit JSON null overrides the empty default, so the field can still be null.
    if (titles == null) {
      return new ArrayList<>();
    }
    return new ArrayList<>(titles);
  }
}
