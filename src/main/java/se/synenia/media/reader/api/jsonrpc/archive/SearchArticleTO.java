/*
 * Article part of a search hit, filled by Jackson through the implicit no-argument constructor. It
 * has no setters or constructor of its own, so its values come only from JSON.
 */
package se.synenia.media.reader.api.jsonrpc.archive;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchArticleTO {
    @JsonProperty("article_version_id")
    private int articleVersionId;
    @JsonProperty("authors")
    private List<String> authors;
    @JsonProperty("id")
    private int id;
    @JsonProperty("page_no")
    private int pageNo;
    @JsonProperty("spread_no")
    private int spreadNo;

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }
        SearchArticleTO that = (SearchArticleTO) o;
        // Compares all five fields, with authors compared as lists, so the same authors in a
        // different order make two articles unequal.
        return !(id != that.id) &&
                !(articleVersionId != that.articleVersionId) &&
                !(spreadNo != that.spreadNo) &&
                !(pageNo != that.pageNo) &&
                !(!Objects.equals(authors, that.authors));
    }

    public int getArticleVersionId() {
        return articleVersionId;
    }

    public List<String> getAuthors() {
        // A missing authors array reads as an empty list, and a present one is copied, so the
        // caller never gets null or the stored list.
        if (authors == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(authors);
    }

    public int getId() {
        return id;
    }

    public int getPageNo() {
        return pageNo;
    }

    public int getSpreadNo() {
        return spreadNo;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares.
        return Objects.hash(id, articleVersionId, spreadNo, pageNo, authors);
    }
}
