/*
 * Jackson model of one interstitial ad, with a name, a uid, a page list, and separate portrait and
 * landscape script strings.
 */
package se.synenia.prenlyapi.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class InterstitialAdsTO {

  @JsonProperty("name")
  private String name;

  @JsonProperty("uid")
  private String uid;

  /**
   * This is null when the JSON omits pages, and getPages returns the list object itself rather
   * than a copy, so changes made by callers show here.
   */
  @JsonProperty("pages")
  private List<Integer> pages;

  /**
   * Holds the script text for each screen orientation as delivered; nothing here chooses between
   * them.
   */
  @JsonProperty("script_portrait")
  private String scriptPortrait;

  @JsonProperty("script_landscape")
  private String scriptLandscape;

  public String getName() {
    return name;
  }

  public List<Integer> getPages() {
    return pages;
  }

  public String getScriptLandscape() {
    return scriptLandscape;
  }

  public String getScriptPortrait() {
    return scriptPortrait;
  }

  public String getUid() {
    return uid;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    InterstitialAdsTO that = (InterstitialAdsTO) o;
    // Uses value equality over all five fields, and hashCode uses the same fields, so equal ads
    // hash alike.
    return  Objects.equals(name, that.name)
            && Objects.equals(uid, that.uid)
            && Objects.equals(pages, that.pages)
            && Objects.equals(scriptPortrait, that.scriptPortrait)
            && Objects.equals(scriptLandscape, that.scriptLandscape);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, uid, pages, scriptPortrait, scriptLandscape);
  }
}
