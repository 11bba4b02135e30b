/*
 * Immutable request to open one page, carrying the same issue, spread and page values that
 * PageClickListener.onPageClick reports.
 */
package se.synenia.media.reader.screens.replicaoverview.effect;

import se.synenia.media.reader.model.IssueIdentifier;

public class OpenPageEffect {

    public final IssueIdentifier issueIdentifier;
    public final int spreadId;
    public final int pageId;

    public OpenPageEffect(IssueIdentifier issueIdentifier, int spreadId, int pageId) {
        this.issueIdentifier = issueIdentifier;
        this.spreadId   = spreadId;
        this.pageId     = pageId;
    }

}
