package se.synenia.media.reader.screens.archive.adapter.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A header row of the archive list; its layout is a single TextView.
 */
public class HeaderViewHolder extends RecyclerView.ViewHolder {

    private final TextView headerText;

    public HeaderViewHolder(@NonNull View itemView) {
        super(itemView);
        // The cast throws ClassCastException if the item view is not a TextView.
        headerText = (TextView) itemView;
    }

    public void bind(String header) {
        headerText.setText(header);
    }

}
