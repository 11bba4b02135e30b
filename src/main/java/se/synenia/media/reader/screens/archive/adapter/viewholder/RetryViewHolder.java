/*
 * Holds a list row with a retry button and forwards that button's clicks to the RetryClickListener
 * passed in at bind time.
 */
package se.synenia.media.reader.screens.archive.adapter.viewholder;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import se.synenia.media.reader.R;
import se.synenia.media.reader.screens.archive.adapter.viewholder.listeners.RetryClickListener;

public class RetryViewHolder extends RecyclerView.ViewHolder {

    private Button retryButton;

    public RetryViewHolder(View itemView) {
        super(itemView);
        retryButton = itemView.findViewById(R.id.retry_button);
    }

    /**
     * Each bind replaces the button's previous click handler, so a recycled row calls only the
     * most recently bound listener.
     */
    public void bind(RetryClickListener listener) {
        retryButton.setOnClickListener(v -> listener.onClick());
    }

}
