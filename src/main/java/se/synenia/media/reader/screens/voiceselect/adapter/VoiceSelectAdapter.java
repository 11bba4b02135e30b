/*
 * Displays the voice picker rows in a RecyclerView: a header, an optional downloading row and one
 * radio button per voice. Each row's class picks its view type, which in turn picks both its
 * layout and its view holder. setItems copies the new list and uses DiffUtil with
 * VoiceDiffCallback to dispatch only the changed rows, and each voice radio button pushes its
 * voice id into a PublishSubject observed through voiceClickedStream.
 */
package se.synenia.media.reader.screens.voiceselect.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.R;
import se.synenia.media.reader.screens.voiceselect.adapter.model.DownloadDisplayObject;
import se.synenia.media.reader.screens.voiceselect.adapter.model.HeaderDisplayObject;
import se.synenia.media.reader.screens.voiceselect.adapter.model.VoiceDisplayObject;
import se.synenia.media.reader.screens.voiceselect.adapter.model.VoiceSelectDisplayObject;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;
import androidx.recyclerview.widget.DiffUtil;

public class VoiceSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes returned by getItemViewType and read back in onCreateViewHolder and
     * onBindViewHolder; they only need to differ from each other.
     */
    private static final int VIEW_TYPE_VOICE = 1;
    private static final int VIEW_TYPE_DOWNLOADING = 2;
    private static final int VIEW_TYPE_HEADER = 3;

    private List<VoiceSelectDisplayObject> items = new ArrayList<>();
    private Subject<String> voiceClickedSubject = PublishSubject.create();
    /**
     * Hidden so observers cannot push ids; clicks made while nobody is subscribed are not kept.
     */
    public Observable<String> voiceClickedStream = voiceClickedSubject.hide();

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        VoiceSelectDisplayObject displayObject = items.get(position);
        if (displayObject instanceof VoiceDisplayObject) {
            return VIEW_TYPE_VOICE;
        } else if (displayObject instanceof HeaderDisplayObject) {
            return VIEW_TYPE_HEADER;
        } else {
            // Any row that is neither a voice nor a header is treated as the downloading row.
            return VIEW_TYPE_DOWNLOADING;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The casts below rely on onCreateViewHolder having built the holder for the same view
        // type, which RecyclerView ensures by passing it getItemViewType's result.
        int viewType = getItemViewType(position);

        if (viewType == VIEW_TYPE_VOICE) {
            VoiceViewHolder voiceViewHolder = (VoiceViewHolder) holder;
            voiceViewHolder.bind((VoiceDisplayObject) items.get(position));
        } else if (viewType == VIEW_TYPE_HEADER) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.bind((HeaderDisplayObject) items.get(position));
        }else if (viewType == VIEW_TYPE_DOWNLOADING) {
            // The downloading row carries no text of its own, so its label comes from resources.
            String downloadText = holder.itemView.getContext().getString(R.string.downloading_new_voices);
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.bind(downloadText);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        if (viewType == VIEW_TYPE_VOICE) {
            View view = LayoutInflater.from(context).inflate(R.layout.listitem_radiobutton, parent, false);
            return new VoiceViewHolder(view);
        } else if (viewType == VIEW_TYPE_HEADER) {
            View view = LayoutInflater.from(context).inflate(R.layout.listitem_header, parent, false);
            return new HeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.listitem_loading_radiobutton, parent, false);
            return new LoadingViewHolder(view);
        }
    }

    public void setItems(List<VoiceSelectDisplayObject> voices) {
        // The old list is kept only so the diff can compare it with the new one.
        List<VoiceSelectDisplayObject> oldItems = this.items;
        List<VoiceSelectDisplayObject> copy = new ArrayList<>();

        // Copying keeps later changes to the caller's list from reaching the adapter without a
        // diff; null yields an empty list.
        if (voices != null) {
            copy.addAll(voices);
        }
        this.items = copy;

        DiffUtil.Callback callback = new VoiceDiffCallback(oldItems, copy);
        // The diff runs synchronously on the calling thread, which the fragment keeps on the main
        // thread; for example, old [header, downloading, A, B] and new [header, A, B] gives a
        // single removal at position 1.
        DiffUtil.calculateDiff(callback).dispatchUpdatesTo(this);
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView headerText;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            headerText = itemView.findViewById(R.id.item_text);
        }

        private void bind(HeaderDisplayObject headerObject) {
            headerText.setText(headerObject.getText());
        }
    }

    public static class LoadingViewHolder extends RecyclerView.ViewHolder {

        private RadioButton loadingText;

        public LoadingViewHolder(View itemView) {
            super(itemView);

            loadingText = itemView.findViewById(R.id.item_loading_text);
        }

        private void bind(String voiceText) {
            loadingText.setText(voiceText);
        }
    }

    /**
     * Not static, because the click listener pushes into the adapter's voiceClickedSubject.
     */
    public class VoiceViewHolder extends RecyclerView.ViewHolder {

        private RadioButton voiceButton;
        private View voiceButtonHolder;

        public VoiceViewHolder(View itemView) {
            super(itemView);

            voiceButton = itemView.findViewById(R.id.item_radio_button);
            voiceButtonHolder = itemView.findViewById(R.id.item_radio_button_holder);
        }

        private void bind(VoiceDisplayObject voiceViewObject) {
            voiceButton.setText(voiceViewObject.name);
            voiceButton.setChecked(voiceViewObject.isSelected);

            // The listener is reset on every bind so that a recycled holder reports the id of the
            // row it now shows.
            voiceButton.setOnClickListener(view -> {
                voiceClickedSubject.onNext(voiceViewObject.id);
            });
        }
    }

    public static class VoiceDiffCallback extends DiffUtil.Callback {

        private List<VoiceSelectDisplayObject> newList;
        private List<VoiceSelectDisplayObject> oldList;

        public VoiceDiffCallback(List<VoiceSelectDisplayObject> oldList,
                                 List<VoiceSelectDisplayObject> newList) {
            this.newList = newList;
            this.oldList = oldList;
        }


        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        /**
         * Identity per row kind: any two downloading rows match, headers match by text, voices
         * match by id, and rows of different kinds never match.
         */
        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            VoiceSelectDisplayObject oldItem = oldList.get(oldItemPosition);
            VoiceSelectDisplayObject newItem = newList.get(newItemPosition);

            if (oldItem instanceof DownloadDisplayObject && newItem instanceof DownloadDisplayObject) {
                return true;
            } else if (oldItem instanceof HeaderDisplayObject && newItem instanceof HeaderDisplayObject) {
                HeaderDisplayObject oldText = (HeaderDisplayObject) oldList.get(oldItemPosition);
                HeaderDisplayObject newText = (HeaderDisplayObject) newList.get(newItemPosition);
                return oldText.getText().equals(newText.getText());
            } else if (oldItem instanceof VoiceDisplayObject && newItem instanceof VoiceDisplayObject) {
                VoiceDisplayObject voice1 = (VoiceDisplayObject) oldList.get(oldItemPosition);
                VoiceDisplayObject voice2 = (VoiceDisplayObject) newList.get(newItemPosition);
                return voice1.id.equals(voice2.id);
            } else {
                return false;
            }
        }

        /**
         * Reached only for pairs that areItemsTheSame accepted; when equals reports a difference,
         * DiffUtil issues a change and the row is bound again.
         */
        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldList.get(oldItemPosition)
                    .equals(newList.get(newItemPosition));
        }
    }
}
