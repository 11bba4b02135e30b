/*
 * Reports the outcome of updating issue lists: a success flag plus the lists of title ids and
 * issue ids involved.
 */
package se.synenia.media.reader.event;

import java.util.List;

public class IssueListsUpdatedEvent {
    private final List<Integer> mTitleIds;
    private final boolean mSuccess;
    private final List<Integer> mIssueIds;

    public IssueListsUpdatedEvent(List<Integer> titleIds, boolean success, List<Integer> issueIds) {
        mTitleIds = titleIds;
        mSuccess = success;
        mIssueIds = issueIds;
    }

    public List<Integer> getIssueIds() {
        return mIssueIds;
    }

    public List<Integer> getTitleIds() {
        return mTitleIds;
    }

    /**
     * The flag is returned as given, and the id lists are returned as the same references passed
     * to the constructor.
     */
    public boolean success() {
        return mSuccess;
    }
}
