/*
 * Carries an issue identifier, a message and a retry callback that a handler of a denied access
 * can run.
 */
package se.synenia.media.reader.event;

import se.synenia.media.reader.model.IssueIdentifier;

public class AccessDeniedEvent {
    public final Runnable mOnRetry;
    public final IssueIdentifier mIssueIdentifier;
    public final String mMessage;

    public AccessDeniedEvent(IssueIdentifier issueIdentifier, String message, Runnable onRetry) {
        mIssueIdentifier = issueIdentifier;
        mMessage = message;
        mOnRetry = onRetry;
    }
}
