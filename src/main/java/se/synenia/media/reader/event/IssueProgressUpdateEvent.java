/*
 * Pairs an issue identifier with a progress record, so subscribers can update the progress they
 * show for that issue.
 */
package se.synenia.media.reader.event;

import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueProgressRecord;

public class IssueProgressUpdateEvent {
    public final IssueIdentifier mIssueIdentifier;
    public final IssueProgressRecord mProgressRecord;

    public IssueProgressUpdateEvent(IssueIdentifier issueIdentifier, IssueProgressRecord progressRecord) {
        mIssueIdentifier = issueIdentifier;
        mProgressRecord = progressRecord;

    }

}
