/*
 * Holds the colour settings for one start-page title as read from JSON, keeping each colour as the
 * raw string it arrived as. The get methods hand back those strings unchanged. The parsed methods
 * turn them into Android colour ints on every call, so a changed string is picked up with no
 * cached value to reset.
 */
package se.synenia.media.reader.model;

import android.graphics.Color;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import se.synenia.media.reader.utils.ColorUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StartPageTitle {
  @JsonProperty("id")
  private String mId;

  @JsonProperty("background_color")
  private String mBackgroundColor;

  @JsonProperty("primary_color")
  private String mPrimaryColor;

  @JsonProperty("secondary_color")
  private String mSecondaryColor;

  public String getBackgroundColor() {
    return mBackgroundColor;
  }

  /**
   * Delegates to ColorUtils.parseColor with Color.BLACK as the second argument. The primary and
   * secondary colour methods follow the same pattern.
   */
  public int parsedBackgroundColor() {
    return ColorUtils.parseColor(mBackgroundColor, Color.BLACK);
  }

  public String getId() {
    return mId;
  }

  public String getPrimaryColor() {
    return mPrimaryColor;
  }

  public int parsedPrimaryColor() {
    return ColorUtils.parseColor(mPrimaryColor, Color.BLACK);
  }

  public String getSecondaryColor() {
    return mSecondaryColor;
  }

  public int parsedSecondaryColor() {
    return ColorUtils.parseColor(mSecondaryColor, Color.BLACK);
  }

  public void setBackgroundColor(String backgroundColor) {
    mBackgroundColor = backgroundColor;
  }

  public void setId(String id) {
    mId = id;
  }

  public void setPrimaryColor(String primaryColor) {
    mPrimaryColor = primaryColor;
  }

  public void setSecondaryColor(String secondaryColor) {
    mSecondaryColor = secondaryColor;
  }

}
