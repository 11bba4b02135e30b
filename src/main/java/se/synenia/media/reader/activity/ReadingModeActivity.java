package se.synenia.media.reader.activity;

import android.os.Bundle;
import android.util.Log;

import se.synenia.media.reader.issuemanager.SyneniaIssueManager;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.Page;
import se.synenia.media.reader.net.ApiResponse;
import se.synenia.media.reader.utils.Preferences;

/**
 * Base of the two reading modes, replica and articles. Holds the issue being read and the issue
 * it was opened from (the context issue, e.g. the main issue of an insert), both read from the
 * launch extras or the saved state by setState.
 */
public abstract class ReadingModeActivity extends BaseFragmentActivity {
    private static final String TAG = ReadingModeActivity.class.getSimpleName();

    /**
     * One container per activity instance. getIssue stays null until setState has loaded an issue,
     * and also after a failed load.
     */
    private final IssueContainer issueContainer = new IssueContainer();

    /**
     * The issue being read and its context issue, written to and read from a Bundle. The issue is
     * loaded when setState is given another issue than the one held: from disk (with its articles
     * and pages) if it is downloaded, else from the server.
     */
    public static class IssueContainer {
        // The same keys as the reader extras of a download notification.
        private static final String KEY_TITLE_ID = "title_id";
        private static final String KEY_ISSUE_ID = "issue_id";
        private static final String KEY_CONTEXT_TITLE_ID = "context_title_id";
        private static final String KEY_CONTEXT_ISSUE_ID = "context_issue_id";

        private IssueIdentifier contextIssueIdentifier = null;
        private Issue issue = null;

        /**
         * The context identifier may be null; it is then left out.
         */
        public static void putExtras(Bundle bundle, IssueIdentifier contextIssueIdentifier, IssueIdentifier issueIdentifier) {
            // The two issue keys are always written together, since setState reads nothing unless
            // both are there.
            bundle.putInt(KEY_TITLE_ID, issueIdentifier.getTitleId());
            bundle.putInt(KEY_ISSUE_ID, issueIdentifier.getIssueId());
            if (contextIssueIdentifier != null) {
                bundle.putInt(KEY_CONTEXT_TITLE_ID, contextIssueIdentifier.getTitleId());
                bundle.putInt(KEY_CONTEXT_ISSUE_ID, contextIssueIdentifier.getIssueId());
            }
        }

        /**
         * A bundle without an issue keeps the issue held. The issue stays null when it can be
         * loaded neither from disk nor from the server.
         */
        public void setState(Bundle state) {
            if (state == null || !state.containsKey(KEY_TITLE_ID) || !state.containsKey(KEY_ISSUE_ID)) {
                return;
            }

            // A bundle with only one of the two context keys clears the context identifier.
            IssueIdentifier issueIdentifier = new IssueIdentifier(state.getInt(KEY_TITLE_ID), state.getInt(KEY_ISSUE_ID));
            if (state.containsKey(KEY_CONTEXT_TITLE_ID) && state.containsKey(KEY_CONTEXT_ISSUE_ID)) {
                contextIssueIdentifier = new IssueIdentifier(state.getInt(KEY_CONTEXT_TITLE_ID), state.getInt(KEY_CONTEXT_ISSUE_ID));
            } else {
                contextIssueIdentifier = null;
            }

            // The same identifier is not loaded again, so calling setState again with the saved
            // bundle keeps the issue held. The context identifier is still replaced.
            if (issue == null || !issueIdentifier.equals(issue.getIdentifier())) {
                issue = loadIssue(issueIdentifier);
            }
        }

        private static Issue loadIssue(IssueIdentifier issueIdentifier) {
            // Blocks the caller until the manager emits. An error becomes a failure response, and
            // a flow that ends without an item gives failure(null), which is not logged.
            ApiResponse<Issue> response = SyneniaIssueManager.getInstance().loadIssue(issueIdentifier)
                    .onErrorReturn(ApiResponse::failure)
                    .blockingFirst(ApiResponse.failure(null));
            if (response.error != null) {
                Log.e(TAG, "Could not load issue " + issueIdentifier, response.error);
            }
            // Null when the response is a failure.
            return response.data;
        }

        public IssueIdentifier getContextIssueIdentifier() {
            return contextIssueIdentifier;
        }

        public Issue getIssue() {
            return issue;
        }
    }

    public IssueIdentifier getContextIssueIdentifier() {
        return issueContainer.getContextIssueIdentifier();
    }

    public abstract int getCurrentArticleId();

    public Issue getIssue() {
        return issueContainer.getIssue();
    }

    public Page getPageByPosition(int position) {
        // Needs a loaded issue, since getIssue is null before setState and after a failed load.
        return getIssue().getPageByPosition(position);
    }

    /**
     * Sharing must be enabled in the app configuration; subclasses add the title's share settings.
     */
    public boolean isSharingAllowed() {
        return Preferences.isSharingEnabled();
    }

    /**
     * The issue is saved so that a recreated activity reads the same issue again.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        Issue issue = getIssue();
        // With no issue the bundle gets no issue keys, and setState on that bundle keeps whatever
        // issue is held.
        if (issue != null) {
            IssueContainer.putExtras(state, getContextIssueIdentifier(), issue.getIdentifier());
        }
        super.onSaveInstanceState(state);
    }

    public abstract void setCurrentArticleId(int articleId);

    public void setState(Bundle state) {
        issueContainer.setState(state);
    }
}
