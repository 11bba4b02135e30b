/*
 * Binds one issue cell of a RecyclerView: it shows the issue's thumbnail, an optional header and
 * download controls, and reports each thumbnail change to a listener. bind stores the issue and
 * its view data, resets the thumbnail when the expected checksum changes, and calls loadThumbnail,
 * which either reuses the cached bitmap or requests one from ThumbnailFetchService. Two checksums
 * are kept: thumbnailToLoadChecksum is what the latest bind wants, and loadedThumbnailChecksum is
 * what the cached bitmap holds. A fetched bitmap is applied only when it matches the former. The
 * download views go through a DownloadViewHelper built on each bind, so bind must run before any
 * thumbnail loading.
 */
package se.synenia.media.reader.widget.startpage;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import se.synenia.media.reader.R;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.Media;
import se.synenia.media.reader.service.ThumbnailFetchService;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.utils.Logf;

public class IssueViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = IssueViewHolder.class.getSimpleName();

    /**
     * Called after setThumbnail has put a different bitmap, or null, into the image view; it is
     * not called when the same bitmap is set again.
     */
    public interface OnThumbnailSetListener {
        void onThumbnailSet(IssueViewHolder issueViewHolder);
    }

    private Bitmap               thumbnailBitmap         = null;
    /**
     * Checksum of the bitmap held in thumbnailBitmap; an empty string means no bitmap is cached.
     */
    private String               loadedThumbnailChecksum = "";
    /**
     * Checksum the latest bind asked for; an empty string when the view data has no thumbnail.
     */
    private String               thumbnailToLoadChecksum = "";
    private IssueIdentifier      issueIdentifier         = null;
    private IssueViewData        viewData                = null;

    private ImageView imageView;
    private TextView  headerLabel;

    /**
     * Container whose first child must be a ProgressBar, because setProgress casts it.
     */
    private final View progressBarholder;

    // Delete/Download views
    private View downloadIssueButton;
    private View deleteIssueButton;
    private View downloadIssueSpinner;
    private View cornerDownloadBackground;

    private DownloadViewHelper downloadHelper;

    private OnThumbnailSetListener onThumbnailSetListener;

    public IssueViewHolder(
            @NonNull View itemView,
            OnThumbnailSetListener onThumbnailSetListener
    ) {
        super(itemView);

        this.onThumbnailSetListener = onThumbnailSetListener;

        imageView = itemView.findViewById(R.id.issue_cell_thumbnail_image);
        headerLabel = itemView.findViewById(R.id.issue_cell_header_label);
        progressBarholder = itemView.findViewById(R.id.issue_cell_progress_bar_holder);

        downloadIssueButton = itemView.findViewById(R.id.download_issue_button);
        deleteIssueButton = itemView.findViewById(R.id.issue_remove_download);
        downloadIssueSpinner = itemView.findViewById(R.id.download_progress_bar);
        cornerDownloadBackground = itemView.findViewById(R.id.corner_download_background);
    }

    /**
     * Chooses among three cases. With no checksum it clears the thumbnail. A checksum that differs
     * from the cached bitmap's starts a fetch. A match re-applies the cached bitmap. The download
     * views are refreshed at once in the first and third cases, and from the fetch callback in the
     * second.
     */
    private void loadThumbnail(@NonNull IssueIdentifier issueIdentifier, Media thumbnail, String checksum) {

        boolean validChecksum = checksum != null && !checksum.isEmpty();
        // True unless a bitmap is cached under this exact checksum: with checksum "a" cached and
        // "a" requested it is false, and with no cached bitmap it is true.
        boolean newChecksum = validChecksum && !(thumbnailBitmap != null && loadedThumbnailChecksum.equals(checksum));

        if (!validChecksum) {
            recycleBitmap();
        } else if (newChecksum) {
            recycleBitmap();

            ThumbnailFetchService.fetchThumbnail(issueIdentifier, thumbnail, new ThumbnailFetchService.BitmapListener() {
                @Override
                public void onThumbnailFetched(IssueIdentifier issueIdentifier, String fetchedChecksum, Bitmap thumbnailBitmap) {
                    // A later bind may have changed the expected checksum while the fetch ran.
                    // Comparing against the field, not the captured argument, drops such stale
                    // results.
                    if (thumbnailToLoadChecksum.equals(fetchedChecksum)) {
                        setThumbnail(fetchedChecksum, thumbnailBitmap);
                        downloadHelper.updateViews(issueIdentifier);
                    } else {
                        Logf.e(TAG, "Received thumbnail for issue %s, was expecting %s", fetchedChecksum, checksum);
                    }
                }

                @Override
                public void onThumbnailFetchFailed(IssueIdentifier issueIdentifier) {
                    Log.e(TAG, "Failed fetching thumbnail: " + issueIdentifier);
                }
            });
            // Views are updated once the fetch completes
            return;
        } else {
            // thumbnailBitmap is non-null here. setThumbnail returns early if the bitmap is still
            // usable. If it has been recycled, setThumbnail clears the image and the cached
            // bitmap, so a later reloadThumbnailIfEmpty fetches again.
            setThumbnail(loadedThumbnailChecksum, thumbnailBitmap);
        }
        downloadHelper.updateViews(issueIdentifier);
    }

    /**
     * A recycled bitmap is treated as null so it is never drawn, and the listener fires only when
     * the bitmap actually changes.
     */
    private synchronized void setThumbnail(String checksum, Bitmap newThumbnailBitmap) {
        if (newThumbnailBitmap != null && newThumbnailBitmap.isRecycled()) {
            newThumbnailBitmap = null;
        }

        Bitmap oldBitmap = this.thumbnailBitmap;

        this.loadedThumbnailChecksum = checksum;
        this.thumbnailBitmap = newThumbnailBitmap;

        if (oldBitmap != null) {
            // Setting the bitmap that is already shown skips the view update and the listener.
            if (oldBitmap.equals(thumbnailBitmap)) {
                // same bitmap, don't run update
                return;
            } else {
                // Clear image view if not needed
                imageView.setImageResource(R.drawable.placeholder_issue);
            }
        }

        // With a null bitmap this leaves the view without an image; the background is cleared in
        // either case.
        imageView.setImageBitmap(thumbnailBitmap);
        imageView.setBackground(null);

        if (onThumbnailSetListener != null) onThumbnailSetListener.onThumbnailSet(this);
    }

    /**
     * Creates downloadHelper, so it must run before loadThumbnail or reloadThumbnailIfEmpty. A
     * null viewData gives an empty checksum, which clears the thumbnail and hides the header.
     */
    @SuppressLint("SetTextI18n")
    public void bind(@NonNull IssueIdentifier issueIdentifier, IssueViewData viewData, boolean isDownloaded) {
        this.issueIdentifier = issueIdentifier;
        this.viewData = viewData;
        // Rebuilt on each bind so the cell reflects the current downloaded flag.
        this.downloadHelper = new DownloadViewHelper(downloadIssueButton, deleteIssueButton, downloadIssueSpinner, cornerDownloadBackground, isDownloaded);

        Media thumb = viewData == null ? null : viewData.getThumbnail();
        this.thumbnailToLoadChecksum = thumb == null ? "" : thumb.getChecksum();
        // Dropping the old bitmap here keeps the previous issue's cover from showing while the new
        // one is fetched.
        if (!thumbnailToLoadChecksum.equals(loadedThumbnailChecksum)) {
            // Not same thumbnail, recycle old thumbnail
            recycleBitmap();
        }
        // Refreshes without an issue first; loadThumbnail refreshes again with the identifier once
        // the thumbnail is handled, possibly only after the fetch.
        downloadHelper.updateViews(null);
        loadThumbnail(issueIdentifier, thumb, thumbnailToLoadChecksum);

        SpannableStringBuilder header = viewData == null ? null : viewData.getCellHeader();
        // A header made only of whitespace counts as empty and hides the label.
        if (header == null || header.toString().trim().equals("")) {
            headerLabel.setVisibility(View.GONE);
        } else {
            headerLabel.setVisibility(View.VISIBLE);
            headerLabel.setText(header);
        }

    }

    public IssueIdentifier getIssueIdentifier() {
        return issueIdentifier;
    }

    public IssueViewData getViewData() {
        return viewData;
    }

    public void hideProgressBar() {
        // Hides the bar 3000 ms later on the main thread, not immediately.
        Dispatch.after(3000).main(() -> progressBarholder.setVisibility(View.GONE));
    }

    /**
     * Method to recycle thumbnail.
     */
    public void recycleBitmap() {
        // Clearing the checksum makes the next loadThumbnail treat any checksum as new and fetch
        // again.
        loadedThumbnailChecksum = "";
        imageView.setImageResource(R.drawable.placeholder_issue);
        thumbnailBitmap = null;
    }

    /**
     * Reload thumbnail (after config update for example) if image view does not contain a bitmap.
     */
    public void reloadThumbnailIfEmpty() {
        // Does nothing until bind has supplied view data.
        if (viewData == null) return; // Wait for bind
        Media thumb = viewData.getThumbnail();
        String checksum = thumb == null ? "" : thumb.getChecksum();
        // Fetches only when no usable bitmap is cached for this checksum; otherwise it re-applies
        // the cached one.
        loadThumbnail(issueIdentifier, thumb, checksum);
    }

    /**
     * Method to set download progress for IssueViewHolder.
     *
     * @param     progress is a number 0-max.
     */
    public void setProgress(int progress, int max) {
        ViewGroup holder = (ViewGroup) this.progressBarholder;
        // The holder's first child must be a ProgressBar, or this cast throws ClassCastException.
        ProgressBar progressBar = (ProgressBar) holder.getChildAt(0);
        progressBar.setMax(max);
        progressBar.setProgress(progress);
        progressBar.setIndeterminate(false);    // Just make sure in case it is still set.
    }

    public void showProgressBar() { progressBarholder.setVisibility(View.VISIBLE); }

}
