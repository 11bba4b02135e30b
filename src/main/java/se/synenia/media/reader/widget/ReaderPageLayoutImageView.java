/*
 * Shows one page image of an issue, loading it off the main thread and laying it out around a
 * focus point. init with a MediaList starts a chain of background steps: it looks up the Media for
 * a position, retrying while the list returns null, then decodes and scales the file named by the
 * media checksum and posts it to the main thread through setImageBitmap. A MediaFetchedEvent from
 * the event bus repeats the decode when the matching media arrives later. The shouldCancelLoading
 * flag, set on detach and by cancelLoading, is checked at each step so stale work stops.
 * setImageBitmap records the bitmap size that onLayout uses to build a scale-and-translate matrix.
 */
package se.synenia.media.reader.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;

import se.synenia.media.reader.drawable.CustomBitmapDrawable;
import se.synenia.media.reader.event.MediaFetchedEvent;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.Media;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.BitmapUtils;
import se.synenia.media.reader.utils.StorageUtils;

public class ReaderPageLayoutImageView extends AppCompatImageView {

    /**
     * Supplies the page media by index; a null result means it is not available yet, and
     * fetchMediaAtPosition then tries again.
     */
    public interface MediaList {
        Media getMediaByIndex(int position);
    }

    private Media media = null;
    private ProgressBar progressBar;
    private IssueIdentifier issueIdentifier;
    /**
     * Size of the current bitmap in pixels, read by onLayout; only meaningful while bitmapSet is
     * true.
     */
    private float bitmapWidth = 0f;
    private float bitmapHeight = 0f;
    private boolean bitmapSet = false;
    private final Matrix matrix = new Matrix();
    /**
     * Set on detach or by cancelLoading and cleared on attach or by resumeLoading; every
     * background step checks it and stops early.
     */
    boolean shouldCancelLoading = false;

    public ReaderPageLayoutImageView(Context context) {
        super(context);
    }

    public ReaderPageLayoutImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderPageLayoutImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Limits x to the range min to max, for example clamp(-120, -80, 0) gives -80; onLayout uses
     * it to keep the focus translation inside the overflow.
     */
    public static double clamp(double x, double min, double max) {
        if (x < min) {
            return min;
        } else if (x > max) {
            return max;
        } else {
            return x;
        }
    }

    /**
     * Stores the looked-up media in the field and, once it is non-null, runs onFetched on a
     * background thread. While the list returns null it reschedules itself with tryCount plus one,
     * so there are at most eleven lookups (tryCount 0 to 10); after that it gives up and onFetched
     * never runs.
     */
    final void fetchMediaAtPosition(final MediaList mediaList, final int position, final int tryCount, final Runnable onFetched) {
        if (shouldCancelLoading) {
            return;
        }

        media = mediaList.getMediaByIndex(position);
        if (media == null) {
            if (tryCount < 10) {
                Dispatch.async.bg(new Runnable() {
                    @Override
                    public void run() {
                        fetchMediaAtPosition(mediaList, position, tryCount + 1, onFetched);
                    }
                });
            }
        } else {
            Dispatch.async.bg(onFetched);
        }
    }

    final Bitmap getScaledBitmap(IssueIdentifier issueIdentifier) {
        Bitmap bitmap = null;
        // Reads the field once so a change to media between the null check and its use cannot
        // affect this call.
        Media media = this.media;
        if (media != null) {
            // The file is found by issue and media checksum, and the decoded bitmap is then scaled
            // by BitmapUtils with the argument 3.
            bitmap = BitmapFactory.decodeFile(StorageUtils.getMediaPath(issueIdentifier, media.getChecksum()));
            bitmap = BitmapUtils.scaleBitmapToScreenSize(getContext(), bitmap, 3);
        }
        return bitmap;
    }

    /**
     * Views must be changed on the main thread, so the bitmap is posted there; if loading was
     * cancelled the bitmap is recycled instead to free its pixels at once.
     */
    final void setBitmapAsync(final Bitmap finalBitmap) {
        if (finalBitmap == null) {
            return;
        }
        if (!shouldCancelLoading) {
            Dispatch.async.main(new Runnable() {
                @Override
                public void run() {
                    setImageBitmap(finalBitmap);
                }
            });
        } else {
            finalBitmap.recycle();
        }
    }

    public void cancelLoading() {
        shouldCancelLoading = true;
    }

    /**
     * Shows a bitmap already at hand; the progress bar is cleared first so setImageBitmap does not
     * toggle one left from an earlier binding.
     */
    public void init(Bitmap bitmap, IssueIdentifier issueIdentifier) {
        progressBar = null;
        this.issueIdentifier = issueIdentifier;
        setImageBitmap(bitmap);
    }

    public void init(final MediaList mediaList, final ProgressBar progressBar, final IssueIdentifier issueIdentifier, final int position) {
        // Clears any earlier cancellation so a reused view loads again.
        resumeLoading();
        this.progressBar = progressBar;
        this.issueIdentifier = issueIdentifier;
        // Each hop to a background thread checks the cancellation flag first, so a detach between
        // steps stops the chain before the decode.
        Dispatch.async.bg(new Runnable() {
            @Override
            public void run() {
                if (shouldCancelLoading) {
                    return;
                }
                fetchMediaAtPosition(mediaList, position, 0, new Runnable() {
                    @Override
                    public void run() {
                        if (shouldCancelLoading) {
                            return;
                        }
                        Dispatch.async.bg(new Runnable() {
                            @Override
                            public void run() {
                                if (shouldCancelLoading) {
                                    return;
                                }
                                Bitmap scaledBitmap = getScaledBitmap(issueIdentifier);
                                setBitmapAsync(scaledBitmap);
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        shouldCancelLoading = false;
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        shouldCancelLoading = true;
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * If this view has no bitmap yet and the announced media has the same checksum as its own, it
     * decodes the file in the background, as the init chain does.
     */
    public void onEventMainThread(final MediaFetchedEvent event) {
        if (shouldCancelLoading) {
            return;
        }
        final Media media = this.media;
        if (media == null) {
            return;
        }
        Dispatch.async.bg(new Runnable() {
            @Override
            public void run() {
                if (!bitmapSet && event.getMedia().getChecksum().equals(media.getChecksum())) {
                    Bitmap scaledBitmap = getScaledBitmap(issueIdentifier);
                    setBitmapAsync(scaledBitmap);
                }
            }
        });
    }

    /**
     * Scales the bitmap to fill the width without enlarging it, then, if that leaves it shorter
     * than the view, scales to fill the height instead. For a 400x600 view and an 800x1000 bitmap,
     * scaleX is 0.5, giving 400x500; 500 is under 600, so the scale becomes 0.6 and the render
     * size 480x600.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Without a bitmap there is no size to compute from, so the default layout is used.
        if (!bitmapSet) {
            super.onLayout(changed, l, t, r, b);
            return;
        }
        final int width = r - l;
        final int height = b - t;

        double scaleX = width / bitmapWidth;
        boolean fillsHorizontal = true;
        if (scaleX > 1) {
            scaleX = 1f;
            fillsHorizontal = false;
        }
        double renderWidth = scaleX * bitmapWidth;
        double renderHeight = scaleX * bitmapHeight;

        if (fillsHorizontal && (renderHeight < height)) {
            double scaleY = height / bitmapHeight;
            renderWidth = scaleY * bitmapWidth;
            renderHeight = scaleY * bitmapHeight;
            scaleX = scaleY;
        }

        // When the render is smaller than the view this difference is positive and halving it
        // centres the image, e.g. a 200 wide render in a 400 wide view moves right by 100;
        // otherwise it is the negative overflow, e.g. -80 in the 480 wide case.
        double translateX = (double)width - renderWidth;
        double translateY = (double)height - renderHeight;
        if (renderWidth < width) {
            translateX = translateX * 0.5;
        } else {
            // Focus is treated as a percentage of the overflow and clamped to it. In the
            // example, focusX 50 gives -100, and any focus above 100 still gives at most the full
            // overflow of 200.
            double focusX = media.getFocusX();
            double maxTranslateX = Math.abs(translateX);
            translateX *= focusX;
            translateX /= 100;
            translateX = clamp(translateX, -maxTranslateX, 0);
        }
        if (renderHeight < height) {
            translateY = translateY * 0.5;
        } else {
            // Same rule vertically; in the 400x600 example the height fills exactly, so the
            // overflow is 0 and translateY stays 0.
            double focusY = media.getFocusY();
            double maxTranslateY = Math.abs(translateY);
            translateY *= focusY;
            translateY /= 100;
            translateY = clamp(translateY, -maxTranslateY, 0);
        }

        // The scale is applied first and the translation after it, so the translation is in view
        // pixels, not bitmap pixels.
        matrix.reset();
        matrix.setScale((float)scaleX, (float)scaleX);
        matrix.postTranslate((float)translateX, (float)translateY);
        // The image view uses the matrix set here only with the MATRIX scale type.
        setScaleType(ImageView.ScaleType.MATRIX);
        setImageMatrix(matrix);
        super.onLayout(changed, l, t, r, b);
    }

    public void resumeLoading() {
        shouldCancelLoading = false;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // A null bitmap shows the progress bar and clears bitmapSet so onLayout falls back to the
        // default; a non-null one records its size for onLayout and hides the bar.
        super.setImageDrawable(CustomBitmapDrawable.create(bitmap));
        if (bitmap != null) {
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
            if (progressBar != null) { progressBar.setVisibility(GONE); }
            bitmapSet = true;
        } else {
            if (progressBar != null) { progressBar.setVisibility(VISIBLE); }
            bitmapSet = false;
        }
    }

    public void setMedia(Media media) {
        this.media = media;
    }
}
