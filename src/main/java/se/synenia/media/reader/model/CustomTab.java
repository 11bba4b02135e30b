/*
 * Describes one configurable tab from JSON: whether it is enabled, which icon it uses, its name
 * and URL, and whether the top bar is shown. The name and URL each come as a
 * CustomContentCollection key plus a fallback default. Both are resolved for a locale on every
 * call, so nothing localized is cached here. Equality compares all seven fields.
 */
package se.synenia.media.reader.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Objects;

import se.synenia.media.reader.R;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomTab {

    @JsonProperty("enabled")
    public boolean isEnabled = false;

    @JsonProperty("icon")
    public String icon = null;

    @JsonProperty("default_name")
    public String defaultName = null;

    @JsonProperty("name_key")
    public String nameKey = null;

    @JsonProperty("default_url")
    public String defaultUrl = null;

    @JsonProperty("url_key")
    public String urlKey = null;

    @JsonProperty("show_top_bar")
    public boolean shouldShowTopBar = false;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CustomTab)) {
            return false;
        }

        CustomTab other = (CustomTab) o;

        if(isEnabled != other.isEnabled) {
            return false;
        }
        if(!Objects.equals(icon, other.icon)) {
            return false;
        }
        if(!Objects.equals(defaultName, other.defaultName)) {
            return false;
        }
        if(!Objects.equals(nameKey, other.nameKey)) {
            return false;
        }
        if(!Objects.equals(defaultUrl, other.defaultUrl)) {
            return false;
        }
        if(!Objects.equals(urlKey, other.urlKey)) {
            return false;
        }
        //noinspection RedundantIfStatement
        if(shouldShowTopBar != other.shouldShowTopBar) {
            return false;
        }
        return true;
    }

    /**
     * Maps the icon name to a bundled drawable, and any unrecognised name, such as "star", falls
     * back to ic_tab_link. The icon must be non-null, because a switch on a null string throws.
     */
    public Drawable getTabIcon(Context context) {
        int drawableId;

        switch (icon) {
            case "cart": {
                drawableId = R.drawable.ic_tab_cart;
                break;
            }

            case "list": {
                drawableId = R.drawable.ic_tab_list;
                break;
            }

            case "news": {
                drawableId = R.drawable.ic_tab_news;
                break;
            }

            case "tools": {
                drawableId = R.drawable.ic_tab_tools;
                break;
            }

            case "video": {
                drawableId = R.drawable.ic_tab_video;
                break;
            }

            case "contact": {
                drawableId = R.drawable.ic_tab_contact;
                break;
            }

            case "web": {
                drawableId = R.drawable.ic_tab_web;
                break;
            }

            default: {
                drawableId = R.drawable.ic_tab_link;
                break;
            }
        }

        return context.getResources().getDrawable(drawableId);
    }

    /**
     * Looks up nameKey for the locale and returns defaultName when the entry is missing or empty.
     */
    public String getTabName(Locale locale) {
        return CustomContentCollection.getString(nameKey, defaultName, locale);
    }

    /**
     * The default URL is parsed before the lookup, so a null or unparsable defaultUrl throws even
     * when urlKey resolves to a valid localized URL. The localized entry is used only if it is
     * typed "url".
     */
    public URL getUrl(Locale locale) throws MalformedURLException {
        return CustomContentCollection.getUrl(urlKey, new URL(defaultUrl), locale);
    }
}
