/*
 * Binds a SearchArticleItem to an archive cell: title, optional date, loading overlay,
 * HTML-cleaned excerpt and headline, plain footer, a thumbnail and a click handler on the inner
 * holder. Each field sets its visibility in both branches because a recycled holder keeps whatever
 * the previous item left. The checksum field remembers the last thumbnail requested, so rebinding
 * the same article skips a fresh Glide load. hideThumbnail clears it, so a later item with media
 * loads again.
 */
package se.synenia.media.reader.screens.archive.adapter.viewholder;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import se.synenia.media.reader.R;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.net.GlideUtils;
import se.synenia.media.reader.screens.archive.adapter.items.SearchArticleItem;
import se.synenia.media.reader.screens.archive.adapter.viewholder.listeners.ItemClickListener;
import se.synenia.media.reader.utils.DateUtils;
import se.synenia.media.reader.utils.HtmlStringUtil;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;

public class ArticleViewHolder extends RecyclerView.ViewHolder {

    private final View rootView;

    private final ImageView thumbnailView;
    private final TextView titleText;
    private final TextView excerptText;
    private final TextView headlineText;
    private final TextView footerText;
    private final TextView issueText;
    private final View loadingView;
    /**
     * Checksum of the last thumbnail load started by this holder; loadThumbnail compares against
     * it to skip repeat loads.
     */
    private String checksum = "";

    public ArticleViewHolder(@NonNull View itemView) {
        super(itemView);

        rootView = itemView.findViewById(R.id.archive_cell_inner_holder);
        thumbnailView = itemView.findViewById(R.id.issue_item_image);
        titleText = itemView.findViewById(R.id.issue_item_title_text);
        excerptText = itemView.findViewById(R.id.issue_item_excerpt);
        headlineText = itemView.findViewById(R.id.issue_item_headline);
        footerText = itemView.findViewById(R.id.issue_item_page_footer);
        issueText = itemView.findViewById(R.id.issue_item_date);
        loadingView = itemView.findViewById(R.id.archive_cell_loading_holder);
    }

    /**
     * The loading overlay follows the isLoading argument, not the item's own field, so the caller
     * decides which flag applies.
     */
    public void bind(SearchArticleItem item,
                     boolean isLoading, ItemClickListener listener) {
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

        String headline = item.getHeadline();
        if (headline == null || headline.isEmpty()) {
            headlineText.setVisibility(View.GONE);
        } else {
            headlineText.setVisibility(View.VISIBLE);
            headline = HtmlStringUtil.cleanup(headline);
            headlineText.setText(Html.fromHtml(headline));
        }

        String footer = item.getFooter();
        if (footer == null || footer.isEmpty()) {
            footerText.setVisibility(View.GONE);
        } else {
            footerText.setVisibility(View.VISIBLE);
            // The footer is set as plain text, without the HTML cleanup applied to the excerpt and
            // headline.
            footerText.setText(footer);
        }

        // hasMedia guarantees a non-null, non-empty checksum, so loadThumbnail can call equals on
        // it.
        if (item.hasMedia()) {
            loadThumbnail(item.getIssueIdentifier(), item.getMediaChecksum());
        } else {
            hideThumbnail();
        }

        // The listener is replaced on every bind so a recycled row reports its current item.
        rootView.setOnClickListener(view -> listener.onClick(item));
    }

    private void loadThumbnail(IssueIdentifier issueIdentifier, String mediaChecksum) {
        // For example, with the field empty and an item checksum of abc, a load is posted; a later
        // rebind with abc skips it. The field changes only when the posted task runs, so binds
        // before then still compare with the older value.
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
                                .placeholder(R.drawable.placeholder_article)
                                .error(R.drawable.placeholder_article))
                        .into(thumbnailView);
            });
        }
        // Shown on every media bind, whether or not a new load was started.
        thumbnailView.setVisibility(View.VISIBLE);
    }

    private void hideThumbnail() {
        // Clearing the checksum makes the next item with media start a load; loading the
        // placeholder replaces any image left from the previous item.
        checksum = "";
        Glide.with(thumbnailView)
                .load(R.drawable.placeholder_article)
                .into(thumbnailView);
        thumbnailView.setVisibility(View.GONE);
    }
}
