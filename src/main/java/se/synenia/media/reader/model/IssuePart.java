/*
 * Describes one section of an issue: an id, a name, a thumbnail, and links to the section's first
 * spread, first article and first spread number. Jackson fills the id, name and thumbnail from
 * their fields, and the three links through setters that turn 0 into -1. hasNoValidIdLinks checks
 * only the spread and article links, and equality uses only the part id.
 */
package se.synenia.media.reader.model;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IssuePart {

    /**
     * -1 means no id was set by the no-arg constructor or JSON.
     */
    @JsonProperty("id")
    private int partId = -1;
    @JsonProperty("name")
    private String name = "";
    @JsonProperty("thumbnail")
    private Media thumbnail = null;

    // -1 means no link; the setters map 0 to -1.
    private int firstSpreadId = -1;
    private int firstArticleId = -1;
    private int firstSpreadNumber = -1;

    public IssuePart() {
    }

    public IssuePart(int partId, String name, Media thumbnail) {
        this.partId = partId;
        this.name = name;
        this.thumbnail = thumbnail;
    }

    /**
     * Two parts are equal whenever their ids match, even if their names, thumbnails or links
     * differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IssuePart issuePart = (IssuePart) o;
        if (partId != issuePart.getPartId()) return false;

        return true;
    }

    /**
     * Serialized as "first_article_id", so a part written to JSON carries -1 where no link exists.
     */
    @JsonGetter("first_article_id")
    public int getFirstArticleId() {
        return firstArticleId;
    }

    @JsonGetter("first_spread_id")
    public int getFirstSpreadId() {
        return firstSpreadId;
    }

    @JsonGetter("first_spread_number")
    public int getFirstSpreadNumber() {
        return firstSpreadNumber;
    }

    public String getName() {
        return name;
    }

    public int getPartId() {
        return partId;
    }

    public Media getThumbnail() {
        return thumbnail;
    }

    /**
     * Does not have valid link, neither 'first_spread_id' nor 'first_article_id'.
     */
    public boolean hasNoValidIdLinks() {
        // The first spread number is not checked, so a part with only a spread number still counts
        // as having no links.
        return firstSpreadId == -1 && firstArticleId == -1;
    }

    @JsonSetter("first_article_id")
    public void setFirstArticleId(int firstArticleId) {
        // JSON 0 and -1 both end up as -1. For example, setFirstArticleId(0) makes
        // getFirstArticleId() return -1, and with no spread id hasNoValidIdLinks() becomes true.
        this.firstArticleId = (firstArticleId == 0 ? -1 : firstArticleId);
    }

    @JsonSetter("first_spread_id")
    public void setFirstSpreadId(int firstSpreadId) {
        this.firstSpreadId = (firstSpreadId == 0 ? -1 : firstSpreadId);
    }

    @JsonSetter("first_spread_number")
    public void setFirstSpreadNumber(int firstSpreadNumber) {
        // Follows the same rule, turning 0 into -1 so a spread number of 0 reads as "none".
        this.firstSpreadNumber = (firstSpreadNumber == 0 ? -1 : firstSpreadNumber);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPartId(int partId) {
        this.partId = partId;
    }

    public void setThumbnail(Media thumbnail) {
        this.thumbnail = thumbnail;
    }
}
