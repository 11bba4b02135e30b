/*
 * Holds background, primary and secondary colour strings for the start page, read from JSON. Each
 * is converted to a colour int through ColorUtils.parseColor with Color.BLACK passed as the
 * default. The raw strings stay available through getters, and the setters replace them.
 */
package se.synenia.media.reader.model;

import android.graphics.Color;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import se.synenia.media.reader.utils.ColorUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StartPageColorParams {
    @JsonProperty("background_color") private String mBackgroundColor;
    @JsonProperty("primary_color") private String mPrimaryColor;
    @JsonProperty("secondary_color") private String mSecondaryColor;

    public String getBackgroundColor() {
        return mBackgroundColor;
    }

    public String getPrimaryColor() {
        return mPrimaryColor;
    }

    public String getSecondaryColor() {
        return mSecondaryColor;
    }

    /**
     * All three colours here default to black, unlike StartPageData, which passes light grey for
     * the background and white for the other two.
     */
    public int parsedBackgroundColor() {
        return ColorUtils.parseColor(mBackgroundColor, Color.BLACK);
    }

    public int parsedPrimaryColor() {
        return ColorUtils.parseColor(mPrimaryColor, Color.BLACK);
    }

    public int parsedSecondaryColor() {
        return ColorUtils.parseColor(mSecondaryColor, Color.BLACK);
    }

    public void setBackgroundColor(String backgroundColor) {
        mBackgroundColor = backgroundColor;
    }

    public void setPrimaryColor(String primaryColor) {
        mPrimaryColor = primaryColor;
    }

    public void setSecondaryColor(String secondaryColor) {
        mSecondaryColor = secondaryColor;
    }
}
