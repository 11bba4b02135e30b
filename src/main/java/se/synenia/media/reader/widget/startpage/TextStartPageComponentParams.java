/*
 * Jackson-bound settings for a text component: raw strings from the JSON keys, with unknown keys
 * ignored. The parse getters hand each color string to ColorUtils.parseColor with a fallback:
 * transparent for the background, and black for the separator and both text colors.
 */
package se.synenia.media.reader.widget.startpage;

import android.graphics.Color;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import se.synenia.media.reader.utils.ColorUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TextStartPageComponentParams {

    @JsonProperty("header")
    public String header = null;

    @JsonProperty("body")
    public String body = null;

    @JsonProperty("background_color")
    public String backgroundColor = null;

    @JsonProperty("header_text_color")
    public String textColorHeader = null;

    @JsonProperty("body_text_color")
    public String textColorBody = null;

    @JsonProperty("separator_color")
    public String separatorColor = null;

    public int getParsedBackgroundColor() {
        return ColorUtils.parseColor(backgroundColor, Color.TRANSPARENT);
    }

    public int getParsedSeparatorColor() {
        return ColorUtils.parseColor(separatorColor, Color.BLACK);
    }

    public int getParsedTextColorBody() {
        return ColorUtils.parseColor(textColorBody, Color.BLACK);
    }

    public int getParsedTextColorHeader() {
        return ColorUtils.parseColor(textColorHeader, Color.BLACK);
    }

}
