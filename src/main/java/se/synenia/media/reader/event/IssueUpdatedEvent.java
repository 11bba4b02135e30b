/*
 * Reports what happened to an issue, with its identifier, the kind of change and whether that
 * change succeeded.
 */
package se.synenia.media.reader.event;

import se.synenia.media.reader.model.IssueIdentifier;

public class IssueUpdatedEvent {
    public final IssueIdentifier mIssueIdentifier;
    public final Action mAction;
    public final boolean mSuccess;

    public IssueUpdatedEvent(IssueIdentifier issueIdentifier, Action action, boolean success) {
        mIssueIdentifier = issueIdentifier;
        mAction = action;
        mSuccess = success;
    }

    /**
     * The kind of change: the issue was updated, a newer version exists, or it was deleted.
     */
    public enum Action {
        UPDATED, NEW_VERSION_EXISTS, DELETED
    }
}
