/*
 * Jackson-mapped title of a search hit that skips unknown JSON fields; equality and hashing both
 * use id and name, so two titles with the same id but different names count as different.
 */
package se.synenia.media.reader.api.jsonrpc.archive;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Title of a search hit; its id is the title part of the hit's IssueIdentifier.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchTitleTO {
    @JsonProperty("id")
    private int id;
    @JsonProperty("name")
    private String name;

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }
        SearchTitleTO that = (SearchTitleTO) o;
        // Objects.equals lets two null names match instead of throwing.
        return id == that.id && Objects.equals(name, that.name);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }
}
