/*
 * Jackson model of the media part of a search hit, carrying only the checksum string.
 */
package se.synenia.prenlyapi.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchMediaTO {

    @JsonProperty("checksum")
    private String checksum;

    public String getChecksum() {
        return checksum;
    }
}
