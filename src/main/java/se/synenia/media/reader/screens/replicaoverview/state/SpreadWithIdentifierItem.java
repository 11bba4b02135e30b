/*
 * Immutable grouping of a replica spread with its issue and a separate context issue identifier;
 * the constructor sets all three final fields once, with no checks.
 */
package se.synenia.media.reader.screens.replicaoverview.state;

import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.ReplicaSpread;

public class SpreadWithIdentifierItem {
    public final Issue issue;
    public final ReplicaSpread spread;
    public final IssueIdentifier contextIssueIdentifier;

    public SpreadWithIdentifierItem(IssueIdentifier contextIssueIdentifier, Issue issue, ReplicaSpread spread) {
        this.issue = issue;
        this.spread = spread;
        this.contextIssueIdentifier = contextIssueIdentifier;
    }

}
