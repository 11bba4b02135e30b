/*
 * Issue part of a search hit: id, publication date and default view as given in the JSON.
 * publication_date binds to a Joda LocalDate, which needs the JodaModule that
 * ArchiveSearchConverter registers. There is no equals override, so instances compare by identity.
 */
package se.synenia.media.reader.api.jsonrpc.archive;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.LocalDate;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchIssueTO {
    @JsonProperty("id")
    private int id;
    @JsonProperty("publication_date")
    private LocalDate publicationDate;
    @JsonProperty("default_view")
    private String defaultView;

    public SearchIssueTO() { }

    public SearchIssueTO(int id, LocalDate publicationDate, String defaultView) {
        this.id = id;
        this.publicationDate = publicationDate;
        this.defaultView = defaultView;
    }

    public String getDefaultView() {
        return defaultView;
    }

    public int getId() {
        return id;
    }

    public LocalDate getPublicationDate() {
        return publicationDate;
    }
}
