package se.synenia.media.reader.api.jsonrpc.archive;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Media of a search hit; only its checksum is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchMediaTO {
    /**
     * ignoreUnknown drops the media's other fields; checksum stays null when the JSON lacks it.
     */
    @JsonProperty("checksum")
    private String checksum;

    public String getChecksum() {
        return checksum;
    }
}
