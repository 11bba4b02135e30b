/*
 * Holds the identifier of the issue a deletion notice refers to.
 */
package se.synenia.media.reader.event;

import se.synenia.media.reader.model.IssueIdentifier;

public class IssueManagerDeletedEvent {
    public final IssueIdentifier issueIdentifier;

    public IssueManagerDeletedEvent(IssueIdentifier identifier) {
        issueIdentifier = identifier;
    }

}
