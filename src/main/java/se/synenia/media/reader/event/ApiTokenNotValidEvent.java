/*
 * Reports an invalid API token and can carry an issue identifier and a retry callback.
 */
package se.synenia.media.reader.event;

import se.synenia.media.reader.model.IssueIdentifier;

public class ApiTokenNotValidEvent {
    public final Runnable retryCallback;
    public final IssueIdentifier issueIdentifier;

    /**
     * The no-argument form leaves both fields null, so handlers must check them before use.
     */
    public ApiTokenNotValidEvent() { this(null, null); }

    public ApiTokenNotValidEvent(IssueIdentifier issueIdentifier, Runnable retryCallback) {
        this.issueIdentifier = issueIdentifier;
        this.retryCallback = retryCallback;
    }
}
