/*
 * Describes an issue to insert under a title, built from JSON, from explicit values or from an
 * IssueInfo, and exposes its title and issue ids as a combined IssueIdentifier. The identifier is
 * kept out of JSON and is built on first request when not supplied, so callers can read it however
 * the object was created.
 */
package se.synenia.media.reader.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.LocalDate;

@JsonIgnoreProperties(ignoreUnknown = true)
public class InsertIssue {
    @JsonProperty(value = "title_id")
    private int titleId = 0;
    @JsonProperty(value = "issue_id")
    private int issueId = 0;
    @JsonProperty(value = "issue_name")
    private String issueName = null;
    @JsonProperty(value = "publication_date")
    private LocalDate publicationDate = null;
    /**
     * Marked required in the JSON mapping; the other fields keep their 0 or null initial values
     * when their keys are absent.
     */
    @JsonProperty(value = "thumbnail", required = true)
    private Media thumbnail = null;
    @JsonIgnore
    private IssueIdentifier issueIdentifier = null;


    public InsertIssue() {}

    public InsertIssue(int titleId, int issueId, String issueName, LocalDate publicationDate, Media thumbnail) {
        this.titleId = titleId;
        this.issueId = issueId;
        this.issueName = issueName;
        this.publicationDate = publicationDate;
        this.thumbnail = thumbnail;
    }

    /**
     * Takes both ids from info's identifier, so that identifier must be non-null; issueName and
     * publicationDate stay null with this constructor.
     */
    public InsertIssue(IssueInfo info) {
        this.issueIdentifier = info.getIdentifier();
        this.titleId = issueIdentifier.getTitleId();
        this.issueId = issueIdentifier.getIssueId();
        this.thumbnail = info.getThumbnail();
    }

    public int getIssueId() {
        return issueId;
    }

    public IssueIdentifier getIssueIdentifier() {
        // Built once from the current ids and then cached; later calls return that same instance
        // even after setTitleId or setIssueId.
        if (this.issueIdentifier == null) {
            this.issueIdentifier = new IssueIdentifier(this.titleId, this.issueId);
        }
        return this.issueIdentifier;
    }

    public String getIssueName() {
        return issueName;
    }

    public LocalDate getPublicationDate() {
        return publicationDate;
    }

    public Media getThumbnail() {
        return thumbnail;
    }

    public int getTitleId() {
        return titleId;
    }

    public void setIssueId(int issueId) {
        this.issueId = issueId;
    }

    public void setIssueName(String issueName) {
        this.issueName = issueName;
    }

    public void setPublicationDate(LocalDate publicationDate) {
        this.publicationDate = publicationDate;
    }

    public void setThumbnail(Media thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setTitleId(int titleId) {
        this.titleId = titleId;
    }
}
