/*
 * Holds an issue's id, its publication date as a Joda-Time LocalDate with no time zone, and a
 * default view name, all set once and then only read. It does not override equals, so two
 * instances are equal only when they are the same object.
 */
package se.synenia.media.reader.model.archive;

import org.joda.time.LocalDate;

public class SearchIssue {
    private int id;
    private LocalDate publicationDate;
    private String    defaultView;

    public SearchIssue() {

    }

    public SearchIssue(int id, LocalDate publicationDate, String defaultView) {
        this.id = id;
        this.publicationDate = publicationDate;
        this.defaultView = defaultView;
    }

    public String getDefaultView() {
        return this.defaultView;
    }

    public int getId() {
        return this.id;
    }

    public LocalDate getPublicationDate() {
        return this.publicationDate;
    }
}
