/*
 * Pairs an issue identifier with media info, wrapping a raw Media in a new MediaInfo when given
 * one; toString joins the two.
 */
package se.synenia.media.reader.model;

public class IssueMediaInfo {
    public final IssueIdentifier issueId;
    public final MediaInfo mediaInfo;
    public IssueMediaInfo(IssueIdentifier issueId, Media m) {
        this(issueId, new MediaInfo(m));
    }
    public IssueMediaInfo(IssueIdentifier issueId, MediaInfo m) {
        this.issueId = issueId;
        this.mediaInfo = m;
    }
    @Override public String toString() {
        return issueId.toString() + " " + mediaInfo.toString();
    }
}
