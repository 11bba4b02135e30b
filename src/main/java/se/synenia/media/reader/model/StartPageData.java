/*
 * Top-level start page configuration: background colour and image, primary and secondary colours,
 * a layout of parts and a top bar. fromJson builds it from a JSON string with the mapper from
 * JsonUtils, and toJson writes it back with a mapper from the same source. Both log a failure and
 * return null rather than throw. The colour strings are turned into ints with light grey or white
 * passed as defaults.
 */
package se.synenia.media.reader.model;

import android.graphics.Color;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import se.synenia.media.reader.model.startpage.StartPageTopBar;
import se.synenia.media.reader.utils.ColorUtils;
import se.synenia.media.reader.utils.JsonUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StartPageData {
	private static final String TAG = "StartPageData";

	@JsonProperty("background_color") 		private String mBackgroundColor;
	@JsonProperty("background_image") 		private String mBackgroundImage;
	@JsonProperty("layout") 				private StartPageLayout mLayout;
	@JsonProperty("primary_color") 			private String mPrimaryColor;
	@JsonProperty("secondary_color") 		private String mSecondaryColor;
	@JsonProperty("topbar") 				private StartPageTopBar mTopBar;

	public static StartPageData fromJson(String jsonData) {
		StartPageData startPageData = null;

		try {
			ObjectMapper objectMapper = JsonUtils.getObjectMapper();
			// With this off, Jackson reads a polymorphic value whose type it cannot resolve as
			// null instead of failing the whole read. This is why StartPageLayout.getParts skips
			// null parts.
			objectMapper.configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, false);
			startPageData = objectMapper.readValue(jsonData, StartPageData.class);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

		return startPageData;
	}

	public String getBackgroundColor() {
		return mBackgroundColor;
	}

	public String getBackgroundImage() {
		return mBackgroundImage;
	}

	public StartPageLayout getLayout() {
		return mLayout;
	}

	public String getPrimaryColor() {
		return mPrimaryColor;
	}

	public StartPageTopBar getTopBar() {
		return mTopBar;
	}

	public int parsedBackgroundColor() {
		// Light grey is passed as the default background.
		return ColorUtils.parseColor(mBackgroundColor, Color.parseColor("#EDEDED"));
	}

	public int parsedPrimaryColor() {
		return ColorUtils.parseColor(mPrimaryColor, Color.WHITE);
	}

	public int parsedSecondaryColor() {
		return ColorUtils.parseColor(mSecondaryColor, Color.WHITE);
	}

	public void setBackgroundColor(String backgroundColor) {
		mBackgroundColor = backgroundColor;
	}

	public void setBackgroundImage(String backgroundImage) {
		mBackgroundImage = backgroundImage;
	}

	public void setLayout(StartPageLayout layout) {
		mLayout = layout;
	}

	public void setPrimaryColor(String primaryColor) {
		mPrimaryColor = primaryColor;
	}

	public void setSecondaryColor(String secondaryColor) {
		mSecondaryColor = secondaryColor;
	}

	public void setTopBar(StartPageTopBar topBar) {
		mTopBar = topBar;
	}

	/**
	 * Writes the JSON names from the annotations, so the output can be passed back to fromJson.
	 * Returns null if Jackson cannot serialize.
	 */
	public String toJson() {
		String jsonData = null;

		try {
			jsonData = JsonUtils.getObjectMapper().writeValueAsString(this);
		} catch (JsonProcessingException e) {
			Log.e(TAG, e.getMessage(), e);
		}

		return jsonData;
	}
}
