/*
 * Holds display settings for a latest-issue view. Jackson can fill it from JSON, ignoring unknown
 * keys, or fromMap can fill it from a generic map that uses the same keys. Colours are kept as
 * strings and parsed on demand through ColorUtils with a fallback value. Some getters normalize
 * their values: an issue id of 0 reads as -1, and missing titles read as an empty list.
 */
package se.synenia.media.reader.model;

import android.graphics.Color;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.synenia.media.reader.utils.ColorUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LatestIssueParams {

    @JsonProperty("header")
    private String mHeader;

    @JsonProperty("subheader")
    private String mSubheader;

    @JsonProperty("titles")
    private List<Integer> mTitles;

    /**
     * Stays -1 when the JSON has no issue_id key.
     */
    @JsonProperty("issue_id")
    private int mIssueId = -1;

    @JsonProperty("logotype")
    private String mLogotype;

    @JsonProperty("background_color")
    private String mBackgroundColor;

    @JsonProperty("description_background_color")
    private String mDescriptionBackgroundColor;

    @JsonProperty("primary_text_color")
    private String mPrimaryTextColor;

    @JsonProperty("secondary_text_color")
    private String mSecondaryTextColor;

    @JsonProperty("button_background_color")
    private String mButtonBackroundColor;

    @JsonProperty("button_text_color")
    private String mButtonTextColor;

    /**
     * Public and read directly. It stays false when the key is absent.
     */
    @JsonProperty("show_issue_download_button")
    public boolean showIssueDownloadButton = false;

    @JsonProperty("button_text")
    private String buttonText;

    public LatestIssueParams() {}

    public String getButtonText() {
        return buttonText;
    }

    /**
     * A null map returns an instance with all defaults. Every value is cast directly, so a value
     * of another type throws ClassCastException. Titles are the exception: any failure there is
     * logged and mTitles stays null.
     */
    public static LatestIssueParams fromMap(Map<String, Object> map) {
        LatestIssueParams props = new LatestIssueParams();

        if (map != null) {
            // A missing issue_id becomes -1, which matches the field default used by Jackson.
            Integer id = (map.get("issue_id") != null) ? (Integer) map.get("issue_id") : -1;
            props.setHeader((String) map.get("header"));
            props.setSubheader((String) map.get("subheader"));
            try {
                // The cast checks only that the value is a List, not the type of its elements.
                props.setTitles((List<Integer>) map.get("titles"));
            } catch (Exception e) {
                Log.d("No titles", e.getMessage());
            }
            props.setIssueId(id);
            props.setLogotype((String) map.get("logotype"));
            props.setBackgroundColor((String) map.get("background_color"));
            props.setDescriptionBackgroundColor((String) map.get("description_background_color"));
            props.setPrimaryTextColor((String) map.get("primary_text_color"));
            props.setSecondaryTextColor((String) map.get("secondary_text_color"));
            props.setButtonBackroundColor((String) map.get("button_background_color"));
            props.setButtonTextColor((String) map.get("button_text_color"));
            // Only a real Boolean TRUE enables the button; a string "true" or a missing key gives
            // false.
            props.showIssueDownloadButton = Boolean.TRUE.equals(map.get("show_issue_download_button"));
        }
        return props;
    }

    public String getBackgroundColor() {
        return mBackgroundColor;
    }

    public String getButtonBackroundColor() {
        return mButtonBackroundColor;
    }

    public String getButtonTextColor() {
        return mButtonTextColor;
    }

    public String getDescriptionBackgroundColor() {
        return mDescriptionBackgroundColor;
    }

    public String getHeader() {
        return mHeader;
    }

    public int getIssueId() {
        // Treats 0 the same as absent, so callers see -1 for both.
        return mIssueId == 0 ? -1 : mIssueId;
    }

    public String getLogotype() {
        return mLogotype;
    }

    public String getPrimaryTextColor() {
        return mPrimaryTextColor;
    }

    public String getSecondaryTextColor() {
        return mSecondaryTextColor;
    }

    public String getSubheader() {
        return mSubheader;
    }

    public List<Integer> getTitles() {
        // A fresh empty list is returned on each call while titles are null, so adding to it
        // stores nothing.
        return mTitles == null ? new ArrayList<>() : mTitles;
    }

    public int parsedBackgroundColor() {
        // Falls back to Color.TRANSPARENT. The other parsed colours fall back to white with zero
        // alpha, which is also invisible.
        return ColorUtils.parseColor(mBackgroundColor, Color.TRANSPARENT);
    }

    public int parsedButtonBackgroundColor() {
        return ColorUtils.parseColor(mButtonBackroundColor, Color.argb(0, 255, 255 , 255));
    }

    public int parsedButtonTextColor() {
        return ColorUtils.parseColor(mButtonTextColor, Color.argb(0, 255, 255 , 255));
    }

    public int parsedDescriptionBackgroundColor() {
        return ColorUtils.parseColor(mDescriptionBackgroundColor, Color.argb(0, 255, 255 , 255));
    }

    public int parsedPrimaryTextColor() {
        return ColorUtils.parseColor(mPrimaryTextColor, Color.argb(0, 255, 255 , 255));
    }

    public int parsedSecondaryTextColor() {
        return ColorUtils.parseColor(mSecondaryTextColor, Color.argb(0, 255, 255 , 255));
    }

    public void setBackgroundColor(String backgroundColor) {
        this.mBackgroundColor = backgroundColor;
    }

    public void setButtonBackroundColor(String buttonBackroundColor) {
        this.mButtonBackroundColor = buttonBackroundColor;
    }

    public void setButtonTextColor(String buttonTextColor) {
        this.mButtonTextColor = buttonTextColor;
    }

    public void setDescriptionBackgroundColor(String descriptionBackgroundColor) {
        this.mDescriptionBackgroundColor = descriptionBackgroundColor;
    }

    public void setHeader(String header) {
        this.mHeader = header;
    }

    public void setIssueId(int issueId) {
        this.mIssueId = issueId;
    }

    public void setLogotype(String logotype) {
        this.mLogotype = logotype;
    }

    public void setPrimaryTextColor(String primaryTextColor) {
        this.mPrimaryTextColor = primaryTextColor;
    }

    public void setSecondaryTextColor(String secondaryTextColor) {
        this.mSecondaryTextColor = secondaryTextColor;
    }

    public void setSubheader(String subheader) {
        this.mSubheader = subheader;
    }

    public void setTitles(List<Integer> titles) {
        this.mTitles = titles;
    }
}
