/*
 * Shows a video reference inside an article as a dimmed thumbnail with a centred play button,
 * built lazily by getView() from the article video whose hash equals the reference string. The
 * thumbnail is fetched on a background thread and set on the main thread. The cancelLoading flag,
 * shared by both threads, lets recycle() stop a pending load from setting its bitmap, and
 * restore() clears it and fetches again. A tap on the play button posts an OpenSlideshowEvent
 * carrying this fragment.
 */
package se.synenia.media.reader.model.articlereader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import se.synenia.media.reader.R;
import se.synenia.media.reader.drawable.CustomBitmapDrawable;
import se.synenia.media.reader.model.Article;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.Video;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.BitmapUtils;
import se.synenia.media.reader.utils.ViewUtils;

import androidx.core.graphics.drawable.DrawableCompat;

public class FragmentVideoReference extends FragmentReference {

    /**
     * Built once by getView() and returned on every later call; it stays an empty layout when no
     * video matches.
     */
    private RelativeLayout view = null;
    private ImageView thumbnailImageView;

    private Video video;

    /**
     * Read on the background thread in loadImage(); true from recycle() until the next getView()
     * or restore().
     */
    private boolean cancelLoading = false;

    // Video.hash is reference

    public FragmentVideoReference(Issue issue, Article article, String reference, int referenceParagraph) {
        super(issue, article, reference, referenceParagraph);
    }

    @Override
    public View getView(Context context) {
        // Cleared on every call, including when the cached view is returned, although getView()
        // starts no new load for a cached view; restore() does that.
        cancelLoading = false;
        if (view == null) {
            view = new RelativeLayout(context);

            // Find the video matching the reference
            video = null;
            for (Video v : article.getVideos()) {
                if (v.getHash().equals(reference)) {
                    video = v;
                    break;
                }
            }

            // No video with this hash: an empty layout is returned and thumbnailImageView stays
            // null, so recycle() and restore() do nothing.
            if (video == null) {
                return view;
            }

            if (!addThumbnailImageView(context, video)) {
                return view;
            }
            if (!addPlayButton(context)) {
                return view;
            }
        }

        return view;
    }

    /**
     * Recycle when not used, keeps memory footprint low.
     */
    @Override
    public void recycle() {
        // Prohibit setting the image if loading is ongoing
        cancelLoading = true;
        // Nothing to free until getView() has built the thumbnail view.
        if (thumbnailImageView == null) {
            return;
        }
        Drawable drawable = thumbnailImageView.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            bitmap.recycle();
        }
        // Detaching after recycling keeps the ImageView from drawing a recycled bitmap, which
        // Android rejects.
        thumbnailImageView.setImageDrawable(null);
    }

    /**
     * Restore a recycled fragment.
     */
    @Override
    public void restore() {
        cancelLoading = false;
        if (video == null) {
            return;
        }
        // Passes thumbnailImageView as is, so this relies on getView() having built it.
        loadImage(thumbnailImageView, video);
    }

    private boolean addThumbnailImageView(Context context, Video video) {
        // Add imageview
        thumbnailImageView = new ImageView(context);
        // Multiplying by light grey dims the thumbnail behind the white play button.
        thumbnailImageView.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
        loadImage(thumbnailImageView, video);
        view.addView(thumbnailImageView);
        // Set layout params
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) thumbnailImageView.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = context.getResources().getDimensionPixelSize(R.dimen.reader_article_image_height);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        thumbnailImageView.setLayoutParams(params);

        return true;
    }

    private void loadImage(final ImageView imageView, final Video video) {
        // The URL fetch runs off the main thread, and only setImageDrawable is posted back, since
        // views must be touched on the main thread.
        Dispatch.async.bg(() -> {
            final Bitmap thumbnail = BitmapUtils.getBitmapFromURL(video.getImageUrl());

            // A cancelled load frees its bitmap at once instead of keeping it; e.g. if recycle()
            // runs mid-download, the flag is true when the fetch ends and the bitmap is recycled
            // without being shown.
            if (!cancelLoading) {
                Dispatch.async.main(() -> imageView.setImageDrawable(CustomBitmapDrawable.create(thumbnail)));
            }
            else {
                thumbnail.recycle();
            }
        });
    }

    private boolean addPlayButton(Context context) {
        ImageButton buttonView = new ImageButton(context);
        Drawable drawable = context.getResources().getDrawable(R.drawable.ic_play_filled);

        DrawableCompat.setTint(drawable, Color.WHITE);
        buttonView.setAlpha(0.8f);
        buttonView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        buttonView.setImageDrawable(drawable);
        buttonView.setBackgroundResource(R.drawable.borderless_button_background);

        view.addView(buttonView);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) buttonView.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // The button is a centred 100 dp square.
        params.height = params.width = ViewUtils.dpToPx(100);
        buttonView.setLayoutParams(params);

        buttonView.setOnClickListener(this::onClickPlay);

        return true;
    }

    /**
     * Posts this fragment in an OpenSlideshowEvent on the default EventBus; the clicked view
     * argument is ignored.
     */
    private void onClickPlay(View view) {
        EventBus.getDefault().post(new OpenSlideshowEvent(this));
    }

}
