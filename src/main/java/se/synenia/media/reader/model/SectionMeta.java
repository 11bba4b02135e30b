/*
 * Carries a section's primary and secondary colours as strings from JSON. It turns them into
 * colour ints through ColorUtils.parseColor, passing its own grey and black constants as the
 * default argument. Section returns the same constants directly when it has no meta at all.
 */
package se.synenia.media.reader.model;

import android.graphics.Color;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import se.synenia.media.reader.utils.ColorUtils;

/**
 * Color meta data for sections.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SectionMeta implements Serializable {
	/**
	 * Mid grey, RGB 85,85,85, shared with Section for sections without meta.
	 */
	public static final int DEFAULT_PRIMARY_COLOR = Color.rgb(85, 85, 85);
	public static final int DEFAULT_SECONDARY_COLOR = Color.rgb(0, 0, 0);

	@JsonProperty("primary_color")			private String mPrimaryColor;
	@JsonProperty("secondary_color")		private String mSecondaryColor;

	public String getPrimaryColor() {
		return mPrimaryColor;
	}

	public String getSecondaryColor() {
		return mSecondaryColor;
	}

	public int parsePrimaryColor() {
		return ColorUtils.parseColor(mPrimaryColor, DEFAULT_PRIMARY_COLOR);
	}

	public int parseSecondaryColor() {
		return ColorUtils.parseColor(mSecondaryColor, DEFAULT_SECONDARY_COLOR);
	}

	public void setPrimaryColor(String color) {
		mPrimaryColor = color;
	}

	public void setSecondaryColor(String color) {
		mSecondaryColor = color;
	}
}
