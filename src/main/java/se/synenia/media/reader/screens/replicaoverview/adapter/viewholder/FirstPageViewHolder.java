/*
 * Binds a first-page item to a single-page cell in the replica overview: a page thumbnail with a
 * page-number label, a loading indicator, and an optional issue title with a show/hide pages
 * toggle. bind stores the item and its issue identifier in fields before anything else, because
 * the thumbnail load and the label text read those fields afterwards. Taps on the thumbnail go to
 * a PageClickListener. Taps on the toggle go to a ShowHideClickListener, and which of its methods
 * is called depends on whether the item is expanded.
 */
package se.synenia.media.reader.screens.replicaoverview.adapter.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import se.synenia.media.reader.R;
import se.synenia.media.reader.drawable.BoxShadowDrawable;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.Media;
import se.synenia.media.reader.replica.ThumbnailImageLoader;
import se.synenia.media.reader.screens.replicaoverview.adapter.items.FirstPageItem;
import se.synenia.media.reader.utils.ViewUtils;

public class FirstPageViewHolder extends RecyclerView.ViewHolder {
    private IssueIdentifier issueIdentifier;
    private FirstPageItem item;
    private TextView issueTitle;
    private TextView hidePagesView;
    private TextView showPagesView;
    private View hideShowClickView;
    private View loadingView;
    private ImageView rightImageView;
    private TextView spreadLabelRight;

    /**
     * Looks up all child views once, so bind can be called again each time the holder is reused.
     */
    public FirstPageViewHolder(View overviewItem) {
        super(overviewItem);
        issueTitle = overviewItem.findViewById(R.id.issue_title);
        rightImageView = overviewItem.findViewById(R.id.right_image_view);
        spreadLabelRight = overviewItem.findViewById(R.id.spread_label_right);
        hidePagesView = overviewItem.findViewById(R.id.hide_pages);
        showPagesView = overviewItem.findViewById(R.id.show_pages);
        hideShowClickView = overviewItem.findViewById(R.id.hide_show_view);
        loadingView = overviewItem.findViewById(R.id.loading_view);
    }

    public void bind(FirstPageItem pageInfo, boolean isSelected, final ShowHideClickListener showHideClickListener, final PageClickListener clickListener) {
        this.item = pageInfo;
        this.issueTitle.setText(pageInfo.getName());
        this.issueIdentifier = pageInfo.getIssueIdentifier();

        // Selection comes from the argument, not from the item, and drives both the shadow
        // drawable and the choice between two fixed label colours.
        rightImageView.setBackground(createShadowDrawable(isSelected));
        spreadLabelRight.setBackgroundColor(isSelected ? -11890462 : -11973035);

        // The listener is replaced on every bind, so a reused holder reports the page of its
        // latest item.
        rightImageView.setOnClickListener(v -> clickListener.onPageClick(pageInfo.getIssueIdentifier(), pageInfo.getSpreadId(), pageInfo.getPageNumber()));

        loadMedia(pageInfo.getImage());
        setIsLoading(pageInfo.isLoading());
        // The lambda reads the issueIdentifier field when the tap happens, and a null toggle
        // listener makes the tap do nothing. Expanded items ask to hide their pages, collapsed
        // ones to show them.
        hideShowClickView.setOnClickListener(v -> {
            if (showHideClickListener != null) {
                if (pageInfo.isExpanded()) {
                    showHideClickListener.hideIssues(issueIdentifier);
                } else {
                    showHideClickListener.showIssues(issueIdentifier);
                }
            }
        });

        if (pageInfo.showTitle()) {
            issueTitle.setVisibility(View.VISIBLE);
            hideShowClickView.setVisibility(View.VISIBLE);

            // INVISIBLE rather than GONE keeps the hidden label's space in the layout.
            if (pageInfo.isExpanded()) {
                showPagesView.setVisibility(View.INVISIBLE);
                hidePagesView.setVisibility(View.VISIBLE);
            } else {
                hidePagesView.setVisibility(View.INVISIBLE);
                showPagesView.setVisibility(View.VISIBLE);
            }

        } else {
            hideShowClickView.setVisibility(View.INVISIBLE);
            issueTitle.setVisibility(View.INVISIBLE);
            showPagesView.setVisibility(View.INVISIBLE);
            hidePagesView.setVisibility(View.INVISIBLE);
        }

        // Must run after item is assigned at the top of bind, because it reads the page number
        // from that field.
        updatePageText();
    }

    public void setIsLoading(boolean isLoading) {
        loadingView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    private BoxShadowDrawable createShadowDrawable(boolean isSelected) {
        return new BoxShadowDrawable(-526344,
                1073741824,
                -11890462,
                new BoxShadowDrawable.StandardAdapter(0,
                        ViewUtils.dpToPx(4),
                        ViewUtils.dpToPx(4),
                        isSelected));
    }

    private void fetchMediaInto(Media rightMedia, ImageView imageView) {
        ThumbnailImageLoader.load(issueIdentifier, rightMedia, imageView);
    }

    private void loadMedia(Media rightMedia) {
        this.fetchMediaInto(rightMedia, rightImageView);
    }

    private void updatePageText() {
        Context context = spreadLabelRight.getContext();
        String textFormat  = context.getString(R.string.pagenum_format);

        // Negative page numbers show a dash: page 5 is formatted with "5", page -1 with "-".
        if (item.getPageNumber() >= 0) {
            spreadLabelRight.setText(String.format(textFormat, Integer.toString(item.getPageNumber())));
        } else {
            spreadLabelRight.setText(String.format(textFormat, "-"));

        }
    }

    /**
     * Both callbacks receive the issue identifier of the item bound most recently.
     */
    public interface ShowHideClickListener {
        void showIssues(IssueIdentifier issueIdentifier);

        void hideIssues(IssueIdentifier issueIdentifier);
    }

}
