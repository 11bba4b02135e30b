package se.synenia.media.reader.screens.replicaoverview.adapter.viewholder;

import se.synenia.media.reader.model.IssueIdentifier;

/**
 * Callback for a tap on a single page of a spread in the overview.
 */
public interface PageClickListener {
    /**
     * Callback used when the page in a spread is pressed
     *
     * @param issueIdentifier the issue of the item pressed
     * @param spreadId the spread id of item pressed
     * @param pageId the page id of the item pressed
     */
    void onPageClick(IssueIdentifier issueIdentifier, int spreadId, int pageId);
}
