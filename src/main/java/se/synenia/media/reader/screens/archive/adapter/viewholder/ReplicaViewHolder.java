/*
 * Binds a SearchReplicaItem to an archive cell: title, optional date, loading overlay, an
 * HTML-cleaned excerpt, a page-number footer, thumbnail and a click handler. Unlike the article
 * cell it has no headline. Its footer is always filled from the replica's page number rather than
 * the item's footer text. Visibilities are set in both branches for recycled holders, and the
 * checksum field skips reloading a thumbnail this holder already requested.
 */
package se.synenia.media.reader.screens.archive.adapter.viewholder;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import se.synenia.media.reader.R;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.net.GlideUtils;
import se.synenia.media.reader.screens.archive.adapter.items.SearchReplicaItem;
import se.synenia.media.reader.screens.archive.adapter.viewholder.listeners.ItemClickListener;
import se.synenia.media.reader.utils.DateUtils;
import se.synenia.media.reader.utils.HtmlStringUtil;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;

public class ReplicaViewHolder extends RecyclerView.ViewHolder {

    private final View rootView;

    private final ImageView thumbnailView;
    private final TextView titleText;
    private final TextView excerptText;
    private final TextView footerText;
    private final TextView issueText;
    private final View loadingView;

    /**
     * Checksum of the last thumbnail load started by this holder; hideThumbnail clears it.
     */
    private String checksum = "";

    public ReplicaViewHolder(@NonNull View itemView) {
        super(itemView);

        rootView = itemView.findViewById(R.id.archive_cell_inner_holder);
        thumbnailView = itemView.findViewById(R.id.issue_item_image);
        titleText = itemView.findViewById(R.id.issue_item_title_text);
        excerptText = itemView.findViewById(R.id.issue_item_excerpt);
        footerText = itemView.findViewById(R.id.issue_item_page_footer);
        issueText = itemView.findViewById(R.id.issue_item_date);
        loadingView = itemView.findViewById(R.id.archive_cell_loading_holder);
    }

    /**
     * The loading overlay follows the isLoading argument rather than the item's field.
     */
    public void bind(SearchReplicaItem item, boolean isLoading, ItemClickListener listener) {
        // The context comes from the root view so the footer format string can be resolved.
        Context context = rootView.getContext();
        titleText.setText(item.getTitleName());
        if (item.getIssuePublicationDate() != null) {
            issueText.setText(DateUtils.toMediumDateStamp(item.getIssuePublicationDate()));
            issueText.setVisibility(View.VISIBLE);
        } else {
            issueText.setVisibility(View.GONE);
        }

        if (isLoading) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
        }

        String excerpt = item.getExcerpt();
        // Handle nulls and empty strings at first
        if (excerpt == null || excerpt.isEmpty()) {
            excerptText.setVisibility(View.GONE);
        } else {
            excerptText.setVisibility(View.VISIBLE);
            excerpt = HtmlStringUtil.cleanup(excerpt);
            excerptText.setText(Html.fromHtml(excerpt));
        }

        // The page number is passed to a string resource as text, for example page 12 as "12"; the
        // footer's visibility is never changed here.
        String pageNum = String.valueOf(item.getPageNo());
        footerText.setText(context.getString(R.string.pagenum_format, pageNum));

        // hasMedia guarantees a non-null, non-empty checksum before loadThumbnail calls equals on
        // it.
        if (item.hasMedia()) {
            loadThumbnail(item.getIssueIdentifier(), item.getMediaChecksum());
        } else {
            hideThumbnail();
        }

        // Replaced on each bind so a recycled row reports its current item.
        rootView.setOnClickListener(view -> listener.onClick(item));
    }

    private void loadThumbnail(IssueIdentifier issueIdentifier, String mediaChecksum) {
        // Skips the load if this checksum was already requested; the field updates only when the
        // posted task runs, so binds before then compare with the older value.
        if (!mediaChecksum.equals(checksum)) {
            // Load once the view is laid out so its width is known
            thumbnailView.post(() -> {
                checksum = mediaChecksum;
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
        // Shown on every media bind, whether or not a new load was started.
        thumbnailView.setVisibility(View.VISIBLE);
    }

    private void hideThumbnail() {
        // Clearing the checksum makes the next item with media load again; the placeholder
        // replaces any earlier image.
        checksum = "";
        Glide.with(thumbnailView)
                .load(R.drawable.placeholder_issue)
                .into(thumbnailView);
        thumbnailView.setVisibility(View.GONE);
    }
}
