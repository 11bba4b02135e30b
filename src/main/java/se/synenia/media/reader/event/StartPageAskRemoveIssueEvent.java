/*
 * Carries the issue info for a request to ask whether to remove an issue.
 */
package se.synenia.media.reader.event;

import se.synenia.media.reader.model.IssueInfo;

public class StartPageAskRemoveIssueEvent {
    public final IssueInfo issueInfo;

    public StartPageAskRemoveIssueEvent(IssueInfo issue) {
        this.issueInfo = issue;
    }
}
