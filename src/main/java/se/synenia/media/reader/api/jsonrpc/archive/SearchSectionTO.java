/*
 * Section of a search hit, with public id and name fields that Jackson sets directly; name stays
 * null when absent.
 */
package se.synenia.media.reader.api.jsonrpc.archive;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchSectionTO {
    @JsonProperty("id")
    public int id;
    @JsonProperty("name")
    public String name = null;
}
