/*
 * Keeps the download, delete and spinner views of one issue cell in step with the issue's cached
 * offline and download state. updateViews binds the helper to an issue and recomputes visibility.
 * The click listeners set up in the constructor read the bound identifier at click time, so a
 * reused cell acts on whatever issue it was last bound to. Download callbacks post their refresh
 * to the main thread.
 */
package se.synenia.media.reader.widget.startpage;

import android.view.View;

import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.event.StartPageAskRemoveIssueEvent;
import se.synenia.media.reader.issuemanager.IssueManager;
import se.synenia.media.reader.issuemanager.SyneniaIssueManager;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.thread.EventBus;

public class DownloadViewHelper {
    private IssueIdentifier issueIdentifier;
    private IssueManager issueManager = SyneniaIssueManager.getInstance();

    // Cell components
    private View downloadIssueButton, deleteIssueButton, downloadIssueSpinner, cornerDownloadComponents;
    /**
     * When false, the corner components and every button stay hidden whatever the issue state.
     */
    private boolean showDownloadButton;

    public DownloadViewHelper(
            View downloadIssueButton,
            View deleteIssueButton,
            View downloadIssueSpinner,
            View cornerDownloadComponents,
            boolean showDownloadButton
    ) {
        this.downloadIssueButton = downloadIssueButton;
        this.deleteIssueButton = deleteIssueButton;
        this.downloadIssueSpinner = downloadIssueSpinner;
        this.showDownloadButton = showDownloadButton;
        this.cornerDownloadComponents = cornerDownloadComponents;

        setupDownloadComponents();
    }

    /**
     * Does nothing for an issue missing from the cache. The views are updated once right after the
     * request so the spinner can appear, then again on start, completion and failure.
     */
    private void downloadIssue(IssueIdentifier issueIdentifier) {
        IssueInfo issue = IssueInfoCache.get(issueIdentifier);

        if (issue == null) return;

        issueManager.downloadIssue(issueIdentifier, new IssueManager.DownloadIssueCallback() {
            @Override
            public void onDownloadProgress(int percent) {}

            @Override
            public void onDownloadStarted() {
                IssueInfo issue = IssueInfoCache.get(issueIdentifier);

                if (issue != null) {
                    // The cache check uses the identifier the download was started for, but the
                    // refresh uses the helper's current one, so a cell rebound meanwhile refreshes
                    // its new issue.
                    Dispatch.async.main(() -> updateViews(DownloadViewHelper.this.issueIdentifier));
                }
            }

            @Override
            public void onDownloaded(IssueIdentifier[] issueIdentifiers) {
                IssueInfo issue = IssueInfoCache.get(issueIdentifier);

                if (issue != null) {
                    Dispatch.async.main(() -> updateViews(DownloadViewHelper.this.issueIdentifier));
                }
            }

            @Override
            public void onFail(IssueInfo issue) {
                Dispatch.async.main(() -> updateViews(DownloadViewHelper.this.issueIdentifier));
            }
        });

        updateDownloadButton(issue);
    }

    private void setupDownloadComponents() {
        deleteIssueButton.setOnClickListener(v -> {
            // Posts the removal request as an event; this class deletes nothing itself.
            IssueInfo issue = IssueInfoCache.get(issueIdentifier);

            if (issue != null) {
                EventBus.getDefault().post(new StartPageAskRemoveIssueEvent(issue));
            }
        });
        downloadIssueButton.setOnClickListener(v -> downloadIssue(issueIdentifier));
    }

    /**
     * Three visible states: an offline copy shows only the delete button, an active download shows
     * only the spinner, and otherwise only the download button shows. A null issue or a disabled
     * download button hides everything.
     */
    private void updateDownloadButton(IssueInfo issue) {
        if (showDownloadButton && issue != null) {
            cornerDownloadComponents.setVisibility(View.VISIBLE);

            if (issue.isAvailableOffline()) {
                downloadIssueSpinner.setVisibility(View.GONE);
                downloadIssueButton.setVisibility(View.GONE);
                deleteIssueButton.setVisibility(View.VISIBLE);
            } else {
                if (issueManager.isDownloadingIssue(issue)) {
                    downloadIssueSpinner.setVisibility(View.VISIBLE);
                    downloadIssueButton.setVisibility(View.GONE);
                } else {
                    downloadIssueSpinner.setVisibility(View.GONE);
                    downloadIssueButton.setVisibility(View.VISIBLE);
                }

                deleteIssueButton.setVisibility(View.GONE);
            }
        } else {
            downloadIssueSpinner.setVisibility(View.GONE);
            downloadIssueButton.setVisibility(View.GONE);
            deleteIssueButton.setVisibility(View.GONE);
            cornerDownloadComponents.setVisibility(View.GONE);
        }
    }

    /**
     * Until this runs, the click listeners have no identifier to look up.
     */
    public void updateViews(IssueIdentifier issueIdentifier) {
        this.issueIdentifier = issueIdentifier;

        updateDownloadButton(IssueInfoCache.get(issueIdentifier));
    }
}
