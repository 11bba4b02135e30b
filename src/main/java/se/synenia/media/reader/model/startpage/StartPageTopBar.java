/*
 * Holds top bar settings read from JSON: background colour and image, a reveal-on-scroll flag,
 * text colour and a hidden flag. The two parsed colour methods turn the colour strings into colour
 * ints through ColorUtils, each swapping its own fallback in for a default of -1.
 */
package se.synenia.media.reader.model.startpage;

import android.graphics.Color;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import se.synenia.media.reader.utils.ColorUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StartPageTopBar {

    @JsonProperty("background_color")
    private String backgroundColor = null;

    @JsonProperty("image")
    private String image = null;

    @JsonProperty("background_reveal_on_scroll")
    private boolean backgroundRevealOnScroll = false;

    @JsonProperty("text_color")
    public String textColor = null;

    @JsonProperty("hidden")
    private boolean hidden = false;

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getImage() {
        return image;
    }

    public boolean isBackgroundRevealOnScroll() {
        return backgroundRevealOnScroll;
    }

    public boolean isHidden() {
        return hidden;
    }

    public int parsedBackgroundColor(int defaultColor) {
        // -1 counts as no default and is replaced with 0, the fully transparent colour int; since
        // -1 is also the int for opaque white (0xFFFFFFFF), white cannot be passed as the default
        // here.
        if (defaultColor == -1) {
            defaultColor = 0;
        }
        return ColorUtils.parseColor(backgroundColor, defaultColor);
    }

    public int parsedTextColor(int defaultColor) {
        // Same -1 rule as for the background, but the replacement is opaque black.
        if (defaultColor == -1) {
            defaultColor = Color.BLACK;
        }
        return ColorUtils.parseColor(textColor, defaultColor);
    }


}
