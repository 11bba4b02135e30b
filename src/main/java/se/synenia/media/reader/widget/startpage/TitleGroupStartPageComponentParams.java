/*
 * Holds start-page layout settings read from JSON: group type names, two nested component holders,
 * and two spacings that are stored in dp and returned in pixels through ViewUtils.dpToPx.
 */
package se.synenia.media.reader.widget.startpage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.model.TitleGroup;
import se.synenia.media.reader.utils.ViewUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TitleGroupStartPageComponentParams {
  /**
   * These hold the raw dp values the setters store, and both stay 0 when the JSON leaves them out.
   */
  private int internalSpacing = 0;
  private int externalSpacing = 0;

  @JsonProperty("group_types")
  private List<String> _groupTypes = new ArrayList<>();

  @JsonProperty("primary_component")
  public ComponentHolder primaryComponent = null;

  @JsonProperty("secondary_component")
  public ComponentHolder secondaryComponent = null;

  /**
   * Returns the external spacing minus the internal spacing, both in pixels; if dpToPx turned 16
   * dp into 32 px and 4 dp into 8 px, the result would be 24.
   */
  @JsonProperty("external_spacing")
  public int getExternalSpacing() {
    return ViewUtils.dpToPx(externalSpacing) - getInternalSpacing();
  }

  public List<TitleGroup.GroupType> getGroupTypes() {
    //maps List<String> to List<GroupType>
    List<TitleGroup.GroupType> typeList = new ArrayList<>();
    // Builds a new list on each call, keeping the input order, with one GroupType for each stored
    // string.
    for (String groupStr : _groupTypes) {
      typeList.add(TitleGroup.GroupType.fromString(groupStr));
    }
    return typeList;
  }

  @JsonProperty("internal_spacing")
  public int getInternalSpacing() {
    return ViewUtils.dpToPx(internalSpacing);
  }

  @JsonProperty("external_spacing")
  public void setExternalSpacing(int externalSpacing) {
    this.externalSpacing = externalSpacing;
  }

  @JsonProperty("internal_spacing")
  public void setInternalSpacing(int internalSpacing) {
    this.internalSpacing = internalSpacing;
  }
}
