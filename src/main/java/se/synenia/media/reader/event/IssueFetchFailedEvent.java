/*
 * Holds only the identifier of the issue whose fetch failed.
 */
package se.synenia.media.reader.event;

import se.synenia.media.reader.model.IssueIdentifier;

public class IssueFetchFailedEvent {
    public final IssueIdentifier mIssueIdentifier;

    public IssueFetchFailedEvent(IssueIdentifier issueIdentifier) {
        this.mIssueIdentifier = issueIdentifier;
    }
}
