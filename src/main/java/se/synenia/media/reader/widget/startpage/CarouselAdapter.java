/*
 * Turns a list of issues into carousel cells held in a SortedList ordered by publication date,
 * newest first and undated last. updateList builds the view data through a factory that uses the
 * context from setContext and the per-issue filters from setIssueFilters. replaceAll then lets the
 * sorted list's callback send item changes to the RecyclerView. Each cell is inflated at the width
 * picked by the params' size and coloured from the params. A tap opens the bound issue through
 * IssueDownloadService and reports the open to Analytics.
 */
package se.synenia.media.reader.widget.startpage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

import se.synenia.media.reader.R;
import se.synenia.media.reader.model.InsertIssue;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.model.IssuePart;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.media.reader.utils.analytics.Analytics;

/**
 * Issue cells of a carousel, newest first. An issue is shown as one cell, or as one cell per part
 * when the params ask for parts of its title, followed by its inserts when they ask for those.
 */
public class CarouselAdapter extends RecyclerView.Adapter<IssueViewHolder> {

    private final CarouselStartPageComponentParams params;
    private final IssueViewHolder.OnThumbnailSetListener onThumbnailSetListener;
    /**
     * Set by setContext and read by updateList and by the analytics call on a tap, so it must be
     * set before the first update.
     */
    private Context context = null;
    /**
     * Matched to issues by index in updateList; a null list, or one shorter than the issues,
     * leaves the later issues without a filter.
     */
    private List<IssueFilter> issueFilters = null;

    /**
     * Items with the same date keep the order updateList gives them, because the sort is stable.
     * Items without a date go last.
     */
    private final SortedList<IssueViewData> issueList = new SortedList<>(IssueViewData.class,
            new SortedListAdapterCallback<IssueViewData>(this) {
                // A null date sorts after any date. Example: o1 undated and o2 dated gives 1 - 0 =
                // 1, so o1 goes after o2; both undated gives 0.
                @Override
                public int compare(IssueViewData o1, IssueViewData o2) {
                    LocalDate date1 = o1.getPublicationDate();
                    LocalDate date2 = o2.getPublicationDate();
                    if (date1 == null || date2 == null) {
                        return (date1 == null ? 1 : 0) - (date2 == null ? 1 : 0);
                    }
                    return date2.compareTo(date1);
                }

                @Override
                public boolean areContentsTheSame(IssueViewData oldItem, IssueViewData newItem) {
                    // When this returns false, the sorted list reports a change and the cell is
                    // rebound.
                    return oldItem.isContentTheSame(newItem);
                }

                @Override
                public boolean areItemsTheSame(IssueViewData item1, IssueViewData item2) {
                    // Equal items count as the same cell across updates, so replaceAll can keep or
                    // move one instead of removing and inserting it.
                    return item1.equals(item2);
                }
            });

    public CarouselAdapter(CarouselStartPageComponentParams params, IssueViewHolder.OnThumbnailSetListener onThumbnailSetListener) {
        this.params = params;
        this.onThumbnailSetListener = onThumbnailSetListener;
    }

    private int getCellWidthId() {
        switch (params.getSize()) {
            case small: return R.dimen.carousel_cell_width_small;
            case medium: return R.dimen.carousel_cell_width_medium;
            case large: return R.dimen.carousel_cell_width_large;
            // Any size other than small, medium or large gets the xlarge width.
            default: return R.dimen.carousel_cell_width_xlarge;
        }
    }

    private void openIssue(IssueViewHolder holder) {
        IssueViewData viewData = holder.getViewData();
        // Nothing to open before the first bind.
        if (viewData == null) {
            return;
        }
        IssueInfo contextIssue = viewData.getContextIssue();
        // An issue without a context issue opens with a null context identifier.
        IssueIdentifier contextIdentifier = contextIssue != null ? contextIssue.getIdentifier() : null;
        IssueDownloadService.forIssue(contextIdentifier, holder.getIssueIdentifier(), viewData.getPartId()).open();
        Analytics.sendIssueOpen(context, holder.getIssueIdentifier(), Analytics.slugify(params.header), "carousel");
    }

    public SortedList<IssueViewData> getIssueList() {
        return issueList;
    }

    @Override
    public int getItemCount() {
        return issueList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull IssueViewHolder holder, int position) {
        IssueViewData viewData = issueList.get(position);
        // The cell colour fills the thumbnail until the cover is set, which clears it.
        if (!params.isCellBackgroundTransparent()) {
            holder.itemView.findViewById(R.id.issue_cell_thumbnail_image).setBackgroundColor(params.getParsedBackgroundColorCell());
        }
        // The identifier is rebuilt from the view data's title and issue ids on every bind.
        holder.bind(new IssueIdentifier(viewData.getTitleId(), viewData.getIssueId()), viewData, params.showIssueDownloadButton);
    }

    @NonNull
    @Override
    public IssueViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_carousel_issue_cell, parent, false);
        // Each cell gets the fixed width of the configured size before the holder is made.
        view.getLayoutParams().width = parent.getResources().getDimensionPixelSize(getCellWidthId());
        // The header colour is set as a span on the header; a subheader alone takes the label's.
        ((TextView) view.findViewById(R.id.issue_cell_header_label)).setTextColor(params.getParsedTextColorCellSubheader());
        IssueViewHolder holder = new IssueViewHolder(view, onThumbnailSetListener);
        // The listener reads the holder at tap time, so a recycled cell opens whatever it is bound
        // to then.
        view.setOnClickListener(v -> openIssue(holder));
        return holder;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Filters of a historical carousel, in the same order as the issues it shows.
     */
    public void setIssueFilters(List<IssueFilter> issueFilters) {
        this.issueFilters = issueFilters;
    }

    /**
     * Replaces the cells. Without animation the whole list is redrawn at once.
     */
    public void updateList(List<IssueInfo> issues, boolean shouldAnimate) {
        // A new factory per update picks up the current context and the header colour and texts
        // from the params.
        IssueViewData.Factory factory = new IssueViewData.Factory(context, params.getParsedTextColorCellHeader(),
                params.cellHeader, params.cellSubheader);
        List<IssueViewData> items = new ArrayList<>();
        for (int i = 0; i < issues.size(); i++) {
            IssueInfo issue = issues.get(i);
            IssueFilter filter = (issueFilters != null && i < issueFilters.size()) ? issueFilters.get(i) : null;
            List<IssuePart> parts = issue.getParts();
            // A title set to show parts but with null or empty parts falls back to one cell for
            // the whole issue.
            if (params.showPartsForTitle(issue.getTitleId()) && parts != null && !parts.isEmpty()) {
                for (IssuePart part : parts) {
                    items.add(factory.create(issue, filter, part));
                }
            } else {
                items.add(factory.create(issue, filter));
            }
            // Insert cells are built from the insert together with its parent issue, and their
            // place in the list still comes from the date comparison.
            if (params.showInsertsForTitle(issue.getTitleId())) {
                for (InsertIssue insertIssue : issue.getInsertIssues()) {
                    items.add(factory.create(insertIssue, issue));
                }
            }
        }
        // replaceAll compares the new items with the old ones through the callback above and sends
        // item-level notifications.
        issueList.replaceAll(items);
        if (!shouldAnimate) {
            // A full redraw here overrides those item-level changes, so no animation plays.
            notifyDataSetChanged();
        }
    }
}
