/*
 * Holds the carousel's settings, filled either by Jackson from JSON or by fromMap from a raw map.
 * Color strings are stored as they arrive and parsed on request with fixed fallbacks. The size
 * string is mapped to a CarouselSize when read.
 */
package se.synenia.media.reader.widget.startpage;

import android.graphics.Color;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.synenia.media.reader.utils.ColorUtils;

/**
 * Keys this class does not declare are skipped, not rejected.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CarouselStartPageComponentParams {

    @JsonProperty("header")
    public  String header        = null;
    @JsonProperty("description")
    public  String description   = null;
    @JsonProperty("issue_header")
    public  String cellHeader    = null;
    @JsonProperty("issue_subheader")
    public  String cellSubheader = null;
    @JsonProperty("titles")
    public  List<Integer> titles = new ArrayList<>();
    @JsonProperty("use_user_preferred_title")
    public  boolean useUserPreferredTitle                          = false;
    @JsonProperty("show_parts_for_user_preferred_title")
    public  boolean showPartsForUserPreferredTitle                 = false;
    @JsonProperty("show_inserts_for_user_preferred_title")
    public  boolean showInsertsForUserPreferredTitle               = false;
    @JsonProperty("start_index")
    public  int     startIndex                                     = 0;
    @JsonProperty("limit")
    public  int     issueLimit                                     = 0;
    @JsonProperty("number_of_days")
    public  int     numberOfDays                                   = 0;
    @JsonProperty("start_day")
    public  int     startDay                                       = 0;
    /**
     * null means no filters. The component then loads by day range or from its data source instead
     * of by filter.
     */
    @JsonProperty("issues")
    public  List<IssueFilter> issues                               = null;
    @JsonProperty("background_color")
    private String            backgroundColor                      = null;
    /**
     * This field has no JsonProperty. JSON reaches it through setCellBackgroundColor, which keeps
     * isTransparent in step.
     */
    private String            backgroundColorCell                  = null;
    @JsonProperty("header_text_color")
    private String            textColorHeader                      = null;
    @JsonProperty("description_text_color")
    private String            textColorDescription                 = null;
    @JsonProperty("cell_text_color")
    private String            textColorCell                        = null;
    @JsonProperty("cell_header_text_color")
    private String            textColorCellHeader                  = null;
    @JsonProperty("cell_subheader_text_color")
    private String            textColorCellSubheader               = null;
    @JsonProperty("size")
    private String            size                                 = CarouselSize.medium.name();
    /**
     * Stays null when the JSON lacks the key, whereas fromMap defaults it to an empty set.
     */
    @JsonProperty("show_parts_for_titles")
    private HashSet<Integer>  showPartsForTitles                   = null;
    @JsonProperty("show_inserts_for_titles")
    private HashSet<Integer>  showInsertsForTitles                 = null;
    @JsonProperty("show_issue_download_button")
    public  boolean           showIssueDownloadButton              = false;
    private boolean           isTransparent                        = false;

    /**
     * Casts without checking element types, so a value of the wrong type, such as "limit" given as
     * a string, throws ClassCastException. A null map returns all defaults.
     */
    public static CarouselStartPageComponentParams fromMap(Map<String, Object> map) {
        CarouselStartPageComponentParams params = new CarouselStartPageComponentParams();
        if (map != null) {
            Object object;

            object = map.get("titles");
            // The map's own list is stored as it is, while the two title sets below are copied
            // into new HashSets.
            params.titles = (object instanceof List) ? (List<Integer>) object : new ArrayList<>();
            object = map.get("show_parts_for_titles");
            params.showPartsForTitles = (object instanceof List)
                ? new HashSet<>((List<Integer>) object)
                : new HashSet<>();
            object = map.get("show_inserts_for_titles");
            // Both title sets are read here and default to empty when the key is missing.
            params.showInsertsForTitles = (object instanceof List)
                ? new HashSet<>((List<Integer>) object)
                : new HashSet<>();
            params.header = (String) map.get("header");
            params.cellHeader = (String) map.get("issue_header");
            params.cellSubheader = (String) map.get("issue_subheader");
            params.description = (String) map.get("description");
            // A missing numeric or boolean key gives 0 or false. {"limit": 12} sets issueLimit to
            // 12 and leaves startIndex, numberOfDays and startDay at 0.
            params.startIndex = (Integer) (map.get("start_index") != null ? map.get("start_index") : 0);
            params.numberOfDays = (Integer) (map.get("number_of_days") != null ? map.get("number_of_days") : 0);
            params.issueLimit = (Integer) (map.get("limit") != null ? map.get("limit") : 0);
            params.startDay = (Integer) (map.get("start_day") != null ? map.get("start_day") : 0);
            params.showInsertsForUserPreferredTitle = (Boolean) (map.get("show_inserts_for_user_preferred_title") != null ? map.get("show_inserts_for_user_preferred_title") : false);
            params.showPartsForUserPreferredTitle = (Boolean) (map.get("show_parts_for_user_preferred_title") != null ? map.get("show_parts_for_user_preferred_title") : false);
            params.useUserPreferredTitle = (Boolean) (map.get("use_user_preferred_title") != null ? map.get("use_user_preferred_title") : false);
            params.showIssueDownloadButton = (Boolean) (map.get("show_issue_download_button") != null ? map.get("show_issue_download_button") : false);
            params.backgroundColor = (String) map.get("background_color");
            // The setter also computes isTransparent; a missing key leaves it false.
            if (map.containsKey("cell_background_color")) {
                params.setCellBackgroundColor((String) map.get("cell_background_color"));
            }
            params.textColorHeader = (String) map.get("header_text_color");
            params.textColorDescription = (String) map.get("description_text_color");
            params.textColorCell = (String) map.get("cell_text_color");
            params.textColorCellHeader = (String) map.get("cell_header_text_color");
            params.textColorCellSubheader = (String) map.get("cell_subheader_text_color");
            // Without a size key the default medium is kept.
            if (map.get("size") != null) {
                params.size = (String) map.get("size");
            }
        }
        return params;
    }

    public int getParsedBackgroundColor() {
        // The background falls back to transparent, while every text color and the cell background
        // fall back to black.
        return ColorUtils.parseColor(backgroundColor, Color.TRANSPARENT);
    }

    public int getParsedBackgroundColorCell() {
        return ColorUtils.parseColor(backgroundColorCell, Color.BLACK);
    }

    public int getParsedTextColorCellHeader() {
        // Cell header and subheader colors fall back to cell_text_color, then to black. If only
        // cell_text_color is set, both use it.
        return ColorUtils.parseColor((textColorCellHeader != null) ? textColorCellHeader : textColorCell, Color.BLACK);
    }

    public int getParsedTextColorCellSubheader() {
        return ColorUtils.parseColor((textColorCellSubheader != null) ? textColorCellSubheader : textColorCell, Color.BLACK);
    }

    public int getParsedTextColorDescription() {
        return ColorUtils.parseColor(textColorDescription, Color.BLACK);
    }

    public int getParsedTextColorHeader() {
        return ColorUtils.parseColor(textColorHeader, Color.BLACK);
    }

    public Set<Integer> getShowPartsForTitles() {
        return showPartsForTitles;
    }

    /**
     * default falls through into the xlarge case, so an unknown string such as "huge" yields
     * xlarge.
     */
    public CarouselSize getSize() {
        switch (size) {
            default:
            case "xlarge":
                return CarouselSize.xlarge;
            case "large":
                return CarouselSize.large;
            case "medium":
                return CarouselSize.medium;
            case "small":
                return CarouselSize.small;
        }
    }

    public boolean isCellBackgroundTransparent() {
        return isTransparent;
    }

    @JsonSetter("cell_background_color")
    public void setCellBackgroundColor(String colorString) {
        backgroundColorCell = colorString;
        // The cell counts as transparent when the parsed color has alpha 0. Color.TRANSPARENT is
        // the parse fallback.
        isTransparent = Color.alpha(ColorUtils.parseColor(colorString, Color.TRANSPARENT)) == 0;
    }

    public void setSize(String sizeString) {
        size = sizeString;
    }

    public boolean showInsertsForTitle(int titleId) {
        // The user-preferred flag makes this true for every title id. Otherwise a null set gives
        // false.
        return showInsertsForUserPreferredTitle || (showInsertsForTitles != null && showInsertsForTitles.contains(titleId));
    }

    public boolean showPartsForTitle(int titleId) {
        return showPartsForUserPreferredTitle || (showPartsForTitles != null && showPartsForTitles.contains(titleId));
    }
}
