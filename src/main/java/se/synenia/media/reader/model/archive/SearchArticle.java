/*
 * Describes the article a search hit belongs to: its id, its version id, the spread and page it
 * appears on, and its author names. The author list is copied both on the way in and on the way
 * out. Equality and hashing cover all five fields.
 */
package se.synenia.media.reader.model.archive;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SearchArticle {
    private int id;
    private int articleVersionId;
    private int spreadNo;
    private int pageNo;
    /**
     * Jackson reads and writes this field under the JSON property name authors.
     */
    @JsonProperty("authors")
    private List<String> authors;

    public SearchArticle() {
    }

    public SearchArticle(int id, int articleVersionId, int spreadNo, int pageNo, List<String> authors) {
        this.id = id;
        this.articleVersionId = articleVersionId;
        this.spreadNo = spreadNo;
        this.pageNo = pageNo;
        // A null author list becomes an empty one, and a given list is copied so that later
        // changes to the caller's list do not reach this article.
        this.authors = (authors == null ? new ArrayList() : new ArrayList(authors));
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }
        final SearchArticle article = (SearchArticle) other;
        return (this.id == article.id
                && this.articleVersionId == article.articleVersionId
                && this.spreadNo == article.spreadNo
                && Objects.equals(this.authors, article.authors)
                && this.pageNo == article.pageNo) ? true : false;
    }

    public int getArticleVersionId() {
        return this.articleVersionId;
    }

    /**
     * An instance built without this constructor can hold a null authors field; this method
     * returns an empty list in that case and a copy otherwise.
     */
    public List<String> getAuthors() {
        if (this.authors == null) {
            return new ArrayList();
        }
        return new ArrayList(this.authors);
    }

    public int getId() {
        return this.id;
    }

    public int getPageNo() {
        return this.pageNo;
    }

    public int getSpreadNo() {
        return this.spreadNo;
    }

    public int hashCode() {
        return Objects.hash(new Object[]{Integer.valueOf(this.id), Integer.valueOf(this.articleVersionId), Integer.valueOf(this.spreadNo), Integer.valueOf(this.pageNo), this.authors});
    }
}
