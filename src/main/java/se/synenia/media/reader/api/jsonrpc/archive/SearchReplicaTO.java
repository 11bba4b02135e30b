/*
 * Replica position of a search hit, meaning the spread and page it sits on. It is bound from JSON
 * by Jackson or built directly with the three-argument constructor.
 */
package se.synenia.media.reader.api.jsonrpc.archive;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchReplicaTO {
    @JsonProperty("spread_id")
    private int spreadId;
    @JsonProperty("spread_no")
    private int spreadNo;
    @JsonProperty("page_no")
    private int pageNo;

    public SearchReplicaTO() { }

    public SearchReplicaTO(int spreadId, int spreadNo, int pageNo) {
        this.spreadId = spreadId;
        this.spreadNo = spreadNo;
        this.pageNo = pageNo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }
        SearchReplicaTO that = (SearchReplicaTO) o;
        // Two replicas are equal only when spread id, spread number and page number all match.
        // Keys absent from the JSON stay 0 and so match each other.
        return !(spreadId != that.spreadId) &&
                !(spreadNo != that.spreadNo) &&
                !(pageNo != that.pageNo);
    }

    public int getPageNo() {
        return pageNo;
    }

    public int getSpreadId() {
        return spreadId;
    }

    public int getSpreadNo() {
        return spreadNo;
    }

    @Override
    public int hashCode() {
        // Hashes the same three values that equals compares.
        return Objects.hash(spreadId, spreadNo, pageNo);
    }
}
