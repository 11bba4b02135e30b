/*
 * Shows a list of titles, each as a row with its name and a check mark that is visible only for
 * selected titles, and turns row taps into a stream. Each view holder reports taps to one shared
 * listener, which pushes the tapped title into a PublishSubject that outside code observes through
 * titleClickFlow. The whole list is replaced through setItems.
 */
package se.synenia.media.reader.screens.usertitlepicker.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.R;
import se.synenia.media.reader.screens.usertitlepicker.UserTitlePickerViewModel.DisplayTitle;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

public class TitleAdapter extends RecyclerView.Adapter<TitleAdapter.TitleViewHolder> {

    public interface TitleClickListener {
        void onTitleClick(DisplayTitle title);
    }

    public static class TitleViewHolder extends RecyclerView.ViewHolder {

        private TextView titleTextView;
        private View checkImageView;
        /**
         * Title last bound to this holder; the click listener is set once in the constructor and
         * reads this field, so after recycling it reports the row currently shown.
         */
        private DisplayTitle title;

        public TitleViewHolder(View itemView, TitleClickListener clickListener) {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.item_text);
            checkImageView = itemView.findViewById(R.id.check_image);

            // Taps register only on the text view, not on the whole row.
            titleTextView.setOnClickListener(view -> {
                clickListener.onTitleClick(title);
            });
        }

        public void bind(DisplayTitle title) {
            titleTextView.setText(title.name);
            this.title = title;
            if (title.isSelected) {
                checkImageView.setVisibility(View.VISIBLE);
            } else {
                checkImageView.setVisibility(View.GONE);
            }
        }
    }

    private List<DisplayTitle> items = new ArrayList<>();

    private PublishSubject<DisplayTitle> titleClickSubject = PublishSubject.create();
    /**
     * Read-only view of the subject; a PublishSubject delivers only taps made after subscribing,
     * so earlier ones are dropped.
     */
    public Observable<DisplayTitle> titleClickFlow = titleClickSubject.hide();

    private TitleClickListener clickListener = (displayTitle -> {
        titleClickSubject.onNext(displayTitle);
    });


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(TitleViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public TitleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_titlepicker, parent, false);

        return new TitleViewHolder(view, clickListener);
    }

    public void setItems(List<DisplayTitle> items) {
        this.items = items;
    }
}
