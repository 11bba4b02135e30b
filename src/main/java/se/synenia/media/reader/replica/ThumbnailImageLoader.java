/*
 * Shows an issue's media thumbnail in an ImageView through Glide, using the placeholder drawable
 * while loading, when loading fails and when there is no media at all.
 */
package se.synenia.media.reader.replica;

import android.widget.ImageView;

import se.synenia.media.reader.R;
import se.synenia.media.reader.imageloader.IssueMediaThumbnail;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.Media;

import com.bumptech.glide.Glide;

public class ThumbnailImageLoader {

    private static void imageView(final IssueIdentifier identifier, final Media media, final ImageView view) {
        Glide.with(view.getContext())
            .load(new IssueMediaThumbnail(identifier, media))
            .timeout(60_000)
            .error(R.drawable.placeholder_issue)
            .placeholder(R.drawable.placeholder_issue)
            .into(view);
    }

    public static void load(final IssueIdentifier identifier, final Media media, final ImageView view) {
        if (media != null) {
            imageView(identifier, media, view);
        } else {
            // With null media nothing is requested from Glide; the placeholder is set directly.
            view.setImageDrawable(view.getContext().getResources().getDrawable(R.drawable.placeholder_issue));
        }
    }
}
