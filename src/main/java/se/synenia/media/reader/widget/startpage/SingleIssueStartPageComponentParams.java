/*
 * Holds the settings for the single-issue start page component. Jackson fills it from JSON using
 * the annotated keys and skips unknown keys, and fromMap fills it from a raw map with the same
 * keys. The getters turn the colour strings into colour ints through ColorUtils, with transparent
 * as the fallback for the background and black for the text and button colours.
 */
package se.synenia.media.reader.widget.startpage;

import android.graphics.Color;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.synenia.media.reader.utils.ColorUtils;

@JsonIgnoreProperties(ignoreUnknown=true)
public class SingleIssueStartPageComponentParams {
    @JsonProperty("titles")
    public List<Integer> titles = new ArrayList<>();

    @JsonProperty("issue_id")
    public int issueId = -1;

    @JsonProperty("header")
    public String header = null;

    @JsonProperty("subheader")
    public String subHeader = null;

    @JsonProperty("background_color")
    public String backgroundColor = null;

    @JsonProperty("header_text_color")
    public String textColorHeader = null;

    @JsonProperty("subheader_text_color")
    public String textColorSubheader = null;

    @JsonProperty("body_text_color")
    public String textColorBody = null;

    @JsonProperty("button_color")
    public String buttonColor = null;

    @JsonProperty("show_issue_download_button")
    public boolean showIssueDownloadButton = false;

    /**
     * A null map returns the defaults: an empty titles list, issueId -1 and no download button.
     * Otherwise every field is read from the map, so a missing key sets that field to null instead
     * of keeping its default, and a missing issue_id fails when the null Integer is unboxed.
     */
    public static SingleIssueStartPageComponentParams fromMap(Map<String, Object> map) {
        SingleIssueStartPageComponentParams params = new SingleIssueStartPageComponentParams();
        if (map == null) {
            return params;
        }

        params.titles = (List<Integer>) map.get("titles");
        params.issueId = (Integer) map.get("issue_id");
        params.header = (String) map.get("header");
        params.subHeader = (String) map.get("subheader");
        params.backgroundColor = (String) map.get("background_color");
        params.textColorHeader = (String) map.get("header_text_color");
        params.textColorSubheader = (String) map.get("subheader_text_color");
        params.textColorBody = (String) map.get("body_text_color");
        params.buttonColor = (String) map.get("button_color");
        // Only a real Boolean true turns the button on; a missing key, false or a string such as
        // "true" all give false.
        params.showIssueDownloadButton = Boolean.TRUE.equals(map.get("show_issue_download_button"));

        return params;
    }

    public int getParsedBackgroundColor() {
        return ColorUtils.parseColor(backgroundColor, Color.TRANSPARENT);
    }

    public int getParsedButtonColor() {
        return ColorUtils.parseColor(buttonColor, Color.BLACK);
    }

    public int getParsedTextColorBody() {
        return ColorUtils.parseColor(textColorBody, Color.BLACK);
    }

    public int getParsedTextColorHeader() {
        return ColorUtils.parseColor(textColorHeader, Color.BLACK);
    }

    public int getParsedTextColorSubheader() {
        return ColorUtils.parseColor(textColorSubheader, Color.BLACK);
    }
}
