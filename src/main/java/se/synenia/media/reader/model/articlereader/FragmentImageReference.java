/*
 * Shows one image from the article, chosen by matching each media's checksum against the reference
 * string. The image view is created on the first getView call and reused after that. recycle frees
 * the view's bitmap, and restore re-initialises the same view with the same lookup. Both recycle
 * and restore do nothing until getView has created the view.
 */
package se.synenia.media.reader.model.articlereader;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import se.synenia.media.reader.model.Article;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.Media;
import se.synenia.media.reader.widget.ReaderPageLayoutImageView;

public class FragmentImageReference extends FragmentReference {
    private ReaderPageLayoutImageView imageView = null;

    public FragmentImageReference(Issue issue, Article article, String reference, int index) {
        super(issue, article, reference, index);
    }

    /**
     * Returns the given media unchanged and ignores the index.
     */
    public static Media _lambda$restore$0(Media media, int index) {
        return media;
    }

    public View getView(Context context) {
        if (imageView == null) {
            imageView = new ReaderPageLayoutImageView(context);
            Media selectedMedia = null;
            // Takes the first media whose checksum equals the reference; if none matches, the list
            // handed to the view yields null. Every media must have a non-null checksum, because
            // equals is called on it.
            for (Media media : article.getMedia()) {
                if (media.getChecksum().equals(reference)) {
                    selectedMedia = media;
                    break;
                }
            }
            final Media finalMedia = selectedMedia;
            // The list answers with the same media for every index, so the view always gets this
            // one image.
            imageView.init(new ReaderPageLayoutImageView.MediaList() {
                @Override
                public Media getMediaByIndex(int index) {
                    return finalMedia;
                }
            }, null, issue.getIdentifier(), 0);
        }
        return imageView;
    }

    public void recycle() {
        if (imageView == null) {
            return;
        }
        // Stops any pending load before the current bitmap is recycled.
        imageView.cancelLoading();

        final Drawable drawable = imageView.getDrawable();
        if ((drawable instanceof BitmapDrawable)) {
            ((BitmapDrawable) drawable).getBitmap().recycle();
        }
        // Detaches the recycled bitmap so the view no longer holds it for drawing. Only
        // BitmapDrawable images are recycled; other drawables are just detached.
        imageView.setImageDrawable(null);
    }

    public void restore() {
        if (imageView == null) {
            return;
        }

        // Looks the media up again from the article instead of keeping the one found in getView.
        Media selectedMedia = null;
        for (Media media : article.getMedia()) {
            if (media.getChecksum().equals(reference)) {
                selectedMedia = media;
                break;
            }
        }
        final Media finalMedia = selectedMedia;
        imageView.init(new ReaderPageLayoutImageView.MediaList() {
            @Override
            public Media getMediaByIndex(int index) {
                return finalMedia;
            }
        }, null, issue.getIdentifier(), 0);
    }
}
