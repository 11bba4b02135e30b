/*
 * Asks for an issue to be opened, with a context issue identifier, a part, an article and
 * optionally a page.
 */
package se.synenia.media.reader.event;

import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.thread.EventBus;

public class OpenIssueEvent {
    public final IssueIdentifier mContextIssueIdentifier;
    public final Issue mIssue;
    /**
     * Part, article and page numbers are passed through unchecked; pageNr is -1 when post was
     * used.
     */
    public final int partId;
    public final int articleId;
    public final int pageNr;

    private OpenIssueEvent(IssueIdentifier contextIssueIdentifier, Issue issue, int partId, int articleId, int pageNr) {
        this.mContextIssueIdentifier = contextIssueIdentifier;
        this.mIssue = issue;
        this.partId = partId;
        this.articleId = articleId;
        this.pageNr = pageNr;
    }

    /**
     * Unlike the other static helpers, this one posts without checking for subscribers.
     */
    public static void post(IssueIdentifier contextIssueIdentifier, Issue issue, int partId, int articleId) {
        EventBus eventBus = EventBus.getDefault();
        // -1: no specific page
        OpenIssueEvent event = new OpenIssueEvent(contextIssueIdentifier, issue, partId, articleId, -1);
        eventBus.post(event);
    }

    /**
     * Same as post, but it passes the caller's page number instead of -1.
     */
    public static void postOpenPage(IssueIdentifier contextIssueIdentifier, Issue issue, int partId, int articleId, int pageNr) {
        EventBus eventBus = EventBus.getDefault();
        OpenIssueEvent event = new OpenIssueEvent(contextIssueIdentifier, issue, partId, articleId, pageNr);
        eventBus.post(event);
    }
}
