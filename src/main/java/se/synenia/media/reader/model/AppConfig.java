/*
 * Describes an app's configuration as read from JSON by the shared Jackson mapper: names, feature
 * switches, colors, tabs, products, ads, a start page and an optional context token, with unknown
 * keys ignored. Raw strings become typed values only when asked for: the authority type maps to an
 * authorization method, the rating string to a rating system, and color strings to color ints with
 * a fallback the caller supplies. The authority settings object is kept as its JSON text rather
 * than mapped to fields.
 */
package se.synenia.media.reader.model;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import se.synenia.media.reader.utils.ColorUtils;
import se.synenia.media.reader.utils.JsonUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AppConfig {
    /**
     * CUSTOMER_NUMBER is never returned by fromAuthorityType.
     */
    public enum AuthorizationMethod {
        EMAIL,              // Authenticate with email address
        CUSTOMER_NUMBER,    // Authenticate with customer number
        CUSTOMER_NUMBER_OR_EMAIL,
        USERNAME,
        EXTERNAL;

        /**
         * Lowercases the type with the default locale and matches the listed names, so "Vision"
         * gives USERNAME and "kayak" gives CUSTOMER_NUMBER_OR_EMAIL. Any unlisted name falls back
         * to EMAIL. The argument must not be null, because toLowerCase is called on it directly.
         */
        public static AuthorizationMethod fromAuthorityType(String authorityType) {
            switch (authorityType.toLowerCase()) {
                case "spid":
                case "expressen":
                    return EXTERNAL;
                case "vision":
                    return USERNAME;
                case "travronden":
                case "tulo":
                case "ci360":
                case "prenly":
                case "prenly-legacy":
                case "remote-api":
                    return EMAIL;
                case "kayak":
                    return CUSTOMER_NUMBER_OR_EMAIL;
                default:
                    return EMAIL;
            }
        }
    }

    public enum RatingSystem {
        NEVER,
        FREQUENT_PUBLICATIONS;

        /**
         * Matches case-insensitively under the English locale, so "Frequent_Publications" gives
         * FREQUENT_PUBLICATIONS. Null or any other value gives NEVER.
         */
        private static RatingSystem fromRatingType(String ratingType) {
            if (ratingType == null) {
                return AppConfig.RatingSystem.NEVER;
            }
            if(ratingType.toLowerCase(Locale.ENGLISH).equals("frequent_publications")) {
                return AppConfig.RatingSystem.FREQUENT_PUBLICATIONS;
            }
            return AppConfig.RatingSystem.NEVER;
        }
    }

    private static final String TAG = AppConfig.class.getSimpleName();

    @JsonProperty("app_name")
    public String appName = null;

    @JsonProperty("authority_type")
    public String authorityType = null;

    @JsonProperty("app_has_issue_search")
    public boolean appHasIssueSearch = false;

    @JsonProperty("start_page_archive")
    public String startPageArchive = null;

    @JsonProperty("sharing_enabled")
    public boolean isSharingEnabled = false;

    @JsonProperty("top_bar_background_color")
    public String topBarBackgroundColor = null;

    @JsonProperty("tab_bar_tint_color")
    public String tabBarTintColor = null;

    @JsonProperty("custom_pages")
    public List<CustomTab> customTabs = new ArrayList<>();

    @JsonProperty("in_app_products")
    public List<InAppProducts> inAppProducts = new ArrayList<>();

    @JsonProperty("interstitial_ads")
    public List<InterstitialDTO> interstitials = new ArrayList<>();

    @JsonProperty("title_ids_with_ads")
    public List<Integer> titlesWithAds = new ArrayList<>();

    @JsonProperty("start_page")
    public StartPageData startPage = null;

    @JsonProperty("media_host")
    public String mediaHost = null;

    /**
     * Defaults to true, so a config without this key is treated as having login.
     */
    @JsonProperty("app_has_login")
    public boolean appHasLogin = true;

    @JsonProperty("app_rating")
    public String appRating = null;

    /**
     * Private and read through getContextToken and useContextToken; stays null when the key is
     * absent.
     */
    @JsonProperty("context_token")
    private ContextToken contextToken = null;

    /**
     * Has no property annotation. It is filled from the authority_settings key through
     * setAuthoritySettings and otherwise stays null.
     */
    public String authoritySettings = null;

    /**
     * Returns null for null input and for any parse failure, which is logged with its exception,
     * so callers must handle a missing config.
     */
    public static AppConfig fromJson(String json) {
        if (json == null) {
            return null;
        }
        try {
            return JsonUtils.getObjectMapper().readValue(json, AppConfig.class);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Compares a selection of members; titlesWithAds and startPage are not compared.
     */
    public boolean equals(Object obj) {
        // Also rejects null, because instanceof is false for null.
        if(!(obj instanceof AppConfig)) {
            return false;
        }
        AppConfig other = (AppConfig) obj;
        if(!Objects.equals(this.appName, other.appName)) { // Most can be null so use an object method
            return false;
        }
        if(!Objects.equals(this.authorityType, other.authorityType)) {
            return false;
        }
        if(!Objects.equals(this.startPageArchive, other.startPageArchive)) {
            return false;
        }
        if(this.isSharingEnabled != other.isSharingEnabled) { // Cannot be null so we can check directly
            return false;
        }
        if(!Objects.equals(this.topBarBackgroundColor, other.topBarBackgroundColor)) {
            return false;
        }
        if(!Objects.equals(this.tabBarTintColor, other.tabBarTintColor)) {
            return false;
        }
        if(!Objects.equals(this.customTabs, other.customTabs)) {
            return false;
        }
        if(!Objects.equals(this.inAppProducts, other.inAppProducts)) {
            return false;
        }
        if(!Objects.equals(this.interstitials, other.interstitials)) {
            return false;
        }
        if(!Objects.equals(this.appRating, other.appRating)) {
            return false;
        }
        if(!Objects.equals(this.mediaHost, other.mediaHost)) {
            return false;
        }
        if(!Objects.equals(this.contextToken, other.contextToken)) {
            return false;
        }
        if(this.appHasLogin != other.appHasLogin) {
            return false;
        }
        if(this.appHasIssueSearch != other.appHasIssueSearch) {
            return false;
        }
        if(!Objects.equals(this.authoritySettings, other.authoritySettings)) {
            return false;
        }
        return true;
    }

    /**
     * Computed on each call from the raw appRating string, so an unset rating reads as NEVER.
     */
    public RatingSystem getAppRating() {
        return RatingSystem.fromRatingType(appRating);
    }

    /**
     * Mapped on each call. It requires authorityType to be set, because the mapping lowercases it.
     */
    public AuthorizationMethod getAuthorizationMethod() {
        return AuthorizationMethod.fromAuthorityType(authorityType);
    }

    public ContextToken getContextToken() {
        return contextToken;
    }

    public boolean hasProducts() {
        return !inAppProducts.isEmpty();
    }

    /**
     * Mixes only appName and startPageArchive. Both are compared in equals, so equal configs
     * always hash alike. With both fields null the hash is 0.
     */
    public int hashCode() {
        int hash = appName != null ? appName.hashCode() : 0;
        hash *= 31;
        hash += startPageArchive != null ? startPageArchive.hashCode() : 0;
        return hash;
    }

    public boolean isAppHasIssueSearch() {
        return appHasIssueSearch;
    }

    /**
     * Passes the raw string and the caller's default to ColorUtils.parseColor; the top bar color
     * below works the same way.
     */
    public int parsedTabBarTintColor(int defaultColor) {
        return ColorUtils.parseColor(tabBarTintColor, defaultColor);
    }

    public int parsedTopBarBackgroundColor(int defaultColor) {
        return ColorUtils.parseColor(topBarBackgroundColor, defaultColor);
    }

    // The authority settings are kept as a raw JSON string.
    @JsonSetter("authority_settings")
    public void setAuthoritySettings(JsonNode node) {
        // Stores the node's JSON text, so nested settings reach callers as one string they must
        // parse themselves.
        authoritySettings = node.toString();
    }

    /**
     * True only when a token was configured and it reports itself enabled.
     */
    public boolean useContextToken() {
        return contextToken != null && contextToken.isEnabled();
    }
}
