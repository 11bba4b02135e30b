/*
 * Shows filter entries as chips in a RecyclerView and turns chip clicks into a stream of filter
 * ids. Each holder gets the adapter's single ItemClickListener, which pushes the clicked item's id
 * into a PublishSubject exposed read-only as itemClickStream. bind builds the chip text from the
 * label plus either a coloured value or a hint-coloured placeholder, and sets the icon and the
 * enabled state. FilterItem objects are immutable and built through FilterItem.Builder, which
 * takes its default value colour from the theme. setItems replaces the backing list with a copy
 * and sends no change notification.
 */
package se.synenia.media.reader.screens.archive.filteradapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.R;
import se.synenia.media.reader.utils.ColorUtils;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {

    /**
     * Called by holders with the id of the clicked item. The adapter's implementation forwards
     * that id into the subject.
     */
    public interface ItemClickListener {
        void itemClicked(int periodFilterId);
    }

    /**
     * A PublishSubject passes a click only to observers subscribed at that moment; earlier clicks
     * are not replayed.
     */
    private final PublishSubject<Integer> itemClickSubject = PublishSubject.create();
    /**
     * hide() exposes only the Observable side, so subscribers can't push ids into the subject
     * themselves.
     */
    public Observable<Integer> itemClickStream = itemClickSubject.hide();
    /**
     * A single instance is shared by every holder created in onCreateViewHolder.
     */
    private final ItemClickListener itemClickListener = itemClickSubject::onNext;

    private List<FilterItem> items = new ArrayList<>();

    public static class FilterViewHolder extends RecyclerView.ViewHolder {

        private final Chip filterText;
        /**
         * The click handler reads this field at click time, so a recycled holder reports the item
         * it currently shows. Before the first bind it is null and clicks are ignored.
         */
        private FilterItem item;

        public FilterViewHolder(@NonNull View itemView, ItemClickListener listener) {
            super(itemView);
            filterText = itemView.findViewById(R.id.filter_text);
            filterText.setOnClickListener(v -> {
                if (item != null) {
                    listener.itemClicked(item.id);
                }
            });
        }

        public void bind(FilterItem item) {
            this.item = item;
            Context context = filterText.getContext();
            filterText.setTextColor(item.textColor);
            SpannableString spannable;
            // A non-empty value wins over the placeholder. For example, label "From" and value
            // "2020-03-05" give "From 2020-03-05", length 15, and the value colour spans 5 to 15.
            if (item.value != null && !item.value.isEmpty()) {
                spannable = new SpannableString(item.label + " " + item.value);
                spannable.setSpan(
                        new ForegroundColorSpan(item.valueColor),
                        spannable.length() - item.value.length(),
                        spannable.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            } else if (item.placeholder != null && !item.placeholder.isEmpty()) {
                spannable = new SpannableString(item.label + " " + item.placeholder);
                // The placeholder is coloured with the theme's hint attribute, not with
                // valueColor.
                int color = ColorUtils.getThemeColor(context, R.attr.archiveTextHint);
                spannable.setSpan(new ForegroundColorSpan(color),
                        spannable.length() - item.placeholder.length(),
                        spannable.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            } else {
                // With neither a value nor a placeholder, only the label is shown, in the chip's
                // textColor.
                spannable = new SpannableString(item.label);
            }
            filterText.setText(spannable);
            // With no icon the chip icon is cleared, so a recycled holder doesn't keep a
            // previously set chip icon.
            if (item.hasIcon()) {
                filterText.setChipIconResource(item.iconRes);
            } else {
                filterText.setChipIcon(null);
            }
            filterText.setEnabled(item.enabled);
        }
    }

    /**
     * Immutable chip data. The private constructor leaves the Builder as the only way to create it
     * from outside.
     */
    public static class FilterItem {

        public final String label;
        public final String value;
        public final int id;
        public final String placeholder;
        public final int iconRes;
        public final int textColor;
        public final int valueColor;
        public final boolean enabled;

        private FilterItem(int id, String label, String value,
                           String placeholder, int iconRes, int valueColor, int textColor, boolean enabled) {
            this.label = label;
            this.value = value;
            this.id = id;
            this.placeholder = placeholder;
            this.iconRes = iconRes;
            this.textColor = textColor;
            this.valueColor = valueColor;
            this.enabled = enabled;
        }

        /**
         * 0 is the Builder's default and means no icon.
         */
        public boolean hasIcon() {
            return iconRes != 0;
        }

        public static class Builder {
            private int id;
            /**
             * The defaults are empty strings, so an item without a value or placeholder shows just
             * its label in bind.
             */
            private String label = "";
            private String value = "";
            private String placeholder = "";
            private boolean enabled = true;
            private int valueColor = 0;
            private int textColor = 0;
            private int iconRes = 0;

            /**
             * The value colour comes from the theme's colorPrimary and the text is black, unless
             * the setters override them.
             */
            public Builder(Context context, int id) {
                this.id = id;
                this.valueColor = ColorUtils.getThemeColor(context, R.attr.colorPrimary);
                this.textColor = Color.BLACK;
            }

            public FilterItem build() {
                return new FilterItem(id, label, value, placeholder, iconRes, valueColor, textColor, enabled);
            }

            public Builder setEnabled(boolean enabled) {
                this.enabled = enabled;
                return this;
            }

            public Builder setIconRes(int iconRes) {
                this.iconRes = iconRes;
                return this;
            }

            /**
             * Overrides the id given to the constructor.
             */
            public Builder setId(int id) {
                this.id = id;
                return this;
            }

            public Builder setLabel(String label) {
                this.label = label;
                return this;
            }

            public Builder setPlaceholder(String placeholder) {
                this.placeholder = placeholder;
                return this;
            }

            public Builder setTextColor(int textColor) {
                this.textColor = textColor;
                return this;
            }

            public Builder setValue(String value) {
                this.value = value;
                return this;
            }

            public Builder setValueColor(int valueColor) {
                this.valueColor = valueColor;
                return this;
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull FilterViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @NonNull
    @Override
    public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_filter, parent, false);
        return new FilterViewHolder(view, itemClickListener);
    }

    public void setItems(List<FilterItem> filters) {
        // Copying keeps later changes to the caller's list from affecting the adapter.
        this.items = new ArrayList<>(filters);
    }
}
