/*
 * Binds an IssueArchiveItem to an archive cell with title, optional date, loading overlay,
 * thumbnail and a download control whose icon and click target depend on the download status. bind
 * takes the loading flag and download progress as separate arguments, so the caller supplies them
 * rather than the item. Every visibility is set in both branches because recycled holders keep the
 * previous item's state. The checksum field skips reloading a thumbnail already requested.
 */
package se.synenia.media.reader.screens.archive.adapter.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import se.synenia.media.reader.R;
import se.synenia.media.reader.issuemanager.IssueManager;
import se.synenia.media.reader.issuemanager.SyneniaIssueManager;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.Media;
import se.synenia.media.reader.net.GlideUtils;
import se.synenia.media.reader.screens.archive.adapter.items.IssueArchiveItem;
import se.synenia.media.reader.screens.archive.adapter.viewholder.listeners.ItemClickListener;
import se.synenia.media.reader.utils.DateUtils;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;

public class IssueViewHolder extends RecyclerView.ViewHolder {

    private final View rootView;
    private final ProgressBar progressBar;
    private final ImageView downloadButton;
    private final ProgressBar downloadSpinner;
    private final View loadingView;

    private final ImageView thumbnailView;
    private final TextView titleText;
    private final TextView issueText;
    /**
     * Checksum of the last thumbnail load started here; hideThumbnail resets it.
     */
    private String checksum = "";

    public IssueViewHolder(@NonNull View itemView) {
        super(itemView);

        rootView = itemView.findViewById(R.id.archive_cell_inner_holder);
        thumbnailView = itemView.findViewById(R.id.issue_item_image);
        titleText = itemView.findViewById(R.id.issue_item_title_text);
        issueText = itemView.findViewById(R.id.issue_name);
        loadingView = itemView.findViewById(R.id.archive_cell_loading_holder);

        progressBar = itemView.findViewById(R.id.download_progress_bar);
        downloadSpinner = itemView.findViewById(R.id.download_spinner);
        downloadButton = itemView.findViewById(R.id.download_button);
    }

    public void bind(IssueArchiveItem issueItem, boolean isLoading,
                     SyneniaIssueManager.DownloadProgress downloadProgress,
                     ItemClickListener listener, ItemClickListener downloadClickListener,
                     ItemClickListener removeClickListener) {
        titleText.setText(issueItem.getTitleName());
        if (issueItem.getIssuePublicationDate() != null) {
            issueText.setText(DateUtils.toMediumDateStamp(issueItem.getIssuePublicationDate()));
            issueText.setVisibility(View.VISIBLE);
        } else {
            issueText.setVisibility(View.GONE);
        }

        if (isLoading) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
        }

        // Built from the item's ids, giving the same title and issue ids as the item's own
        // getIssueIdentifier.
        IssueIdentifier issueIdentifier = new IssueIdentifier(issueItem.getTitleId(), issueItem.getIssueId());
        // hasMedia only checks that the Media object is present; loadThumbnail reads the checksum
        // from it.
        if (issueItem.hasMedia()) {
            loadThumbnail(issueIdentifier, issueItem.getMedia());
        } else {
            hideThumbnail();
        }

        IssueManager.DownloadStatus downloadStatus;
        int downloadPercent;
        // A null progress is treated as not downloaded with zero percent, so the switch always
        // receives a status.
        if (downloadProgress != null) {
            downloadStatus = downloadProgress.downloadStatus;
            downloadPercent = downloadProgress.progress;
        } else {
            downloadStatus = IssueManager.DownloadStatus.NOT_DOWNLOADED;
            downloadPercent = 0;
        }

        switch (downloadStatus) {
            // Not downloaded: show the download icon and route clicks to the download listener;
            // the progress views stay INVISIBLE so they keep their layout space.
            case NOT_DOWNLOADED:
                downloadButton.setImageResource(R.drawable.ic_issue_download);
                downloadButton.setVisibility(View.VISIBLE);

                progressBar.setVisibility(View.INVISIBLE);
                downloadSpinner.setVisibility(View.INVISIBLE);

                downloadButton.setOnClickListener(view -> downloadClickListener.onClick(issueItem));
                break;
            // In progress: the button is hidden, and exactly one of the bar or the spinner is
            // shown.
            case DOWNLOAD_IN_PROGRESS:
                downloadButton.setVisibility(View.INVISIBLE);

                // A positive percent shows the determinate bar, for example 45 sets the bar to 45;
                // zero or below shows the indeterminate spinner instead.
                if (downloadPercent > 0) {
                    progressBar.setVisibility(View.VISIBLE);
                    downloadSpinner.setVisibility(View.INVISIBLE);
                    progressBar.setProgress(downloadPercent);
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    downloadSpinner.setVisibility(View.VISIBLE);
                }
                break;
            // Downloaded: the same button shows the remove icon and clicks go to the remove
            // listener instead.
            case DOWNLOADED:
                downloadButton.setImageResource(R.drawable.ic_issue_remove_download);
                downloadButton.setVisibility(View.VISIBLE);

                progressBar.setVisibility(View.INVISIBLE);
                downloadSpinner.setVisibility(View.INVISIBLE);

                downloadButton.setOnClickListener(view -> removeClickListener.onClick(issueItem));
                break;
        }
        // Row clicks go to the main listener regardless of download status.
        rootView.setOnClickListener(view -> listener.onClick(issueItem));
    }

    private void loadThumbnail(IssueIdentifier issueIdentifier, Media media) {
        String mediaChecksum = media.getChecksum();
        // Skips the load when this holder already requested the same checksum; the field updates
        // only when the posted task runs.
        if (!mediaChecksum.equals(checksum)) {
            // Load once the view is laid out so its width is known
            thumbnailView.post(() -> {
                checksum = mediaChecksum;
                // The item view's width at run time sizes the thumbnail request.
                GlideUrl thumbnailUrlWithHeaders =
                        GlideUtils.getThumbnailUrlWithHeaders(issueIdentifier, mediaChecksum, itemView.getWidth());

                Glide.with(thumbnailView)
                        .load(thumbnailUrlWithHeaders)
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.placeholder_issue)
                                .error(R.drawable.placeholder_issue))
                        .into(thumbnailView);
            });
        }
        // Shown on every media bind, whether or not a load was started.
        thumbnailView.setVisibility(View.VISIBLE);
    }

    private void hideThumbnail() {
        // Clearing the checksum forces the next item with media to load; the placeholder replaces
        // any image left from a previous item.
        checksum = "";
        Glide.with(thumbnailView)
                .load(R.drawable.placeholder_issue)
                .into(thumbnailView);
        thumbnailView.setVisibility(View.GONE);
    }
}
