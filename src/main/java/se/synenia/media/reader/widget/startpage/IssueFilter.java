package se.synenia.media.reader.widget.startpage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * One entry of a carousel's "issues" param: the issue published amount intervals ago, for example
 * amount 2 and interval "year" for the issue of two years ago.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueFilter {

    /**
     * Defaults to 0 when the key is absent. Unknown keys are ignored by the class annotation.
     */
    @JsonProperty("amount")
    private int amount = 0;
    /**
     * "year" when not given, the only interval the historic collection asks the server for.
     */
    @JsonProperty("interval")
    private String interval = "year";

    /**
     * The filter as the server takes it, for example {"amount": 2, "interval": "year"}.
     */
    public Map<String, Object> filterMap() {
        // A new map on each call, so callers may change it without touching the filter.
        Map<String, Object> map = new HashMap<>();
        map.put("amount", amount);
        map.put("interval", interval);
        return map;
    }

    public int getAmount() {
        return amount;
    }

    public String getInterval() {
        return interval;
    }
}
