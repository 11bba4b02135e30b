/*
 * Holds the metadata for one article as read from JSON: a numeric id, a headline, a navigability
 * flag, a last-modified time and a page format string, with unknown JSON fields ignored. equals
 * and hashCode use only the id and the last-modified time, so two instances with different
 * headlines still compare equal. The page format string is turned into a PageFormatType when it is
 * read, and a value set in Config.forcedArticleType overrides whatever the JSON said.
 */
package se.synenia.media.reader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.joda.time.DateTime;

import se.synenia.media.reader.Config;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ArticleInfo implements Serializable {

    /**
     * Maps each format to the exact string expected in the JSON page_format_type field;
     * getPageFormatType compares against these names.
     */
    public enum PageFormatType {
        PRENLY_DOCUMENT("prenly-document"),
        MUSTACHE_TEMPLATE("mustache-template");
        public final String name;
        PageFormatType(String name){
            this.name = name;
        }
    }

    @JsonProperty("id")
    private int mId;

    @JsonProperty("headline")
    private String headline;

    @JsonProperty("is_navigatable")
    private boolean isNavigatable;

    @JsonProperty("last_modified")
    private DateTime mLastModified;

    @JsonProperty("page_format_type")
    private String pageFormatType;

    public ArticleInfo() {

    }

    public ArticleInfo(int id, DateTime lastModified) {
        mId = id;
        mLastModified = lastModified;
    }

    /**
     * Copies only the id and the last-modified time, which is enough for equals and hashCode; the
     * headline, navigability and page format stay at their defaults in the copy.
     */
    public ArticleInfo(ArticleInfo other) {
        mId = other.mId;
        mLastModified = other.mLastModified;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ArticleInfo)) return false;
        ArticleInfo other = (ArticleInfo) obj;

        if (mId != other.mId) return false;
        if (mLastModified != null ? !mLastModified.equals(other.mLastModified) : other.mLastModified != null) return false;

        return true;
    }

    public String getHeadline() {
        return headline;
    }

    public int getId() {
        return mId;
    }

    public boolean getIsNavigatable() { return isNavigatable; }

    public DateTime getLastModified() {
        return mLastModified;
    }

    /**
     * A non-null forced type wins outright. Otherwise the stored string must match a name exactly:
     * "prenly-document" gives PRENLY_DOCUMENT, while a null, differently cased or unknown string
     * gives null.
     */
    public PageFormatType getPageFormatType(){
        PageFormatType forcedType = Config.forcedArticleType;
        if(forcedType == PageFormatType.PRENLY_DOCUMENT || (forcedType == null && PageFormatType.PRENLY_DOCUMENT.name.equals(pageFormatType))){
            return PageFormatType.PRENLY_DOCUMENT;
        }
        if(forcedType == PageFormatType.MUSTACHE_TEMPLATE || (forcedType == null && PageFormatType.MUSTACHE_TEMPLATE.name.equals(pageFormatType))){
            return PageFormatType.MUSTACHE_TEMPLATE;
        }
        return null;
    }

    public String getPageFormatTypeValue(){
        return pageFormatType;
    }


    @Override
    public int hashCode() {
        int result = mId;
        result = 31 * result + (mLastModified != null ? mLastModified.hashCode() : 0);
        return result;
    }

    /**
     * Requires the last-modified time to be set, since it is dereferenced directly; the comparison
     * is strict, so equal times return false.
     */
    public boolean isNewerThan(DateTime dateTime) {
        return mLastModified.isAfter(dateTime);
    }

    public boolean isNewerThan(ArticleInfo other) {
        return mLastModified.isAfter(other.mLastModified);
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setIsNavigatable(boolean isNavigatable) { this.isNavigatable = isNavigatable; }

    public void setLastModified(DateTime lastModified) {
        mLastModified = lastModified;
    }

}
