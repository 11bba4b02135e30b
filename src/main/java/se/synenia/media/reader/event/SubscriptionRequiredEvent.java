/*
 * Carries an issue identifier, a message and a retry callback for a subscription-required
 * condition.
 */
package se.synenia.media.reader.event;

import se.synenia.media.reader.model.IssueIdentifier;

public class SubscriptionRequiredEvent {
    public final Runnable mRetryCallback;
    public final String mMessage;
    public final IssueIdentifier mIssueIdentifier;

    public SubscriptionRequiredEvent(IssueIdentifier issueIdentifier, String message, Runnable retryCallback) {
        mIssueIdentifier = issueIdentifier;
        mMessage = message;
        mRetryCallback = retryCallback;
    }
}
