/*
 * Locates a search hit on a replica by spread id, spread number and page number, with value-based
 * equals and hashCode over all three fields.
 */
package se.synenia.media.reader.model.archive;

import java.util.Objects;

public class SearchReplica {
    private int spreadNo;
    private int pageNo;
    private int spreadId;

    public SearchReplica() {

    }

    /**
     * The arguments come in the order spreadId, spreadNo, pageNo, which differs from the field
     * order, so callers must pass the spread id first.
     */
    public SearchReplica(int spreadId, int spreadNo, int pageNo) {
        this.spreadNo = spreadNo;
        this.pageNo = pageNo;
        this.spreadId = spreadId;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }
        final SearchReplica replica = (SearchReplica) other;
        return (this.spreadId == replica.spreadId
                && this.spreadNo == replica.spreadNo
                && this.pageNo == replica.pageNo) ? true : false;
    }

    public int getPageNo() {
        return this.pageNo;
    }

    public int getSpreadId() {
        return this.spreadId;
    }

    public int getSpreadNo() {
        return this.spreadNo;
    }

    /**
     * Hashes the same three fields that equals compares, which keeps the two methods consistent.
     */
    public int hashCode() {
        return Objects.hash(new Object[]{Integer.valueOf(this.spreadId), Integer.valueOf(this.spreadNo), Integer.valueOf(this.pageNo)});
    }
}
