/*
 * Shows the latest issue as a start-page header whose background is a blurred copy of the issue
 * thumbnail. create inflates a placeholder layout chosen by device type and orientation.
 * setupContent then inflates the real header beneath the placeholder and wires the content and
 * download views through the parent class. When a thumbnail arrives, setThumbnail blurs it on a
 * background thread, shows it on the main thread, marks the component finished and removes the
 * placeholder. context and layout are set in create, and the other methods rely on them.
 */
package se.synenia.media.reader.widget.startpage;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import se.synenia.media.reader.R;
import se.synenia.media.reader.drawable.CustomBitmapDrawable;
import se.synenia.media.reader.event.OrientationChangedEvent;
import se.synenia.media.reader.model.LatestIssueParams;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.utils.BitmapUtils;

public class LatestIssueHeaderStartPageComponent extends LatestIssueItemStartPageComponent {

    private static final String TAG = LatestIssueHeaderStartPageComponent.class.getSimpleName();

    private Context context;
    private ViewGroup layout;

    private ImageView backgroundImage;
    /**
     * Blurred thumbnail kept so that setupContent can apply it again when the content is rebuilt;
     * it stays null until the first blur completes.
     */
    private Bitmap    backgroundBitmap = null;

    public LatestIssueHeaderStartPageComponent(LatestIssueParams params) {
        super(params);
    }

    @Override
    public View create(
            Context context,
            ViewGroup container,
            StartPageView startPageView,
            Bundle state,
            final String SAVE_STATE_KEY
    ) {
        this.context = context;

        // Inflated without a parent; the caller attaches the returned layout.
        layout = (ConstraintLayout) LayoutInflater.from(context).inflate(R.layout.start_page_component_placeholder_view, null, false);
        ImageView placeholder = layout.findViewById(R.id.placeholder_imageview);
        placeholder.setImageDrawable(getPlaceholder());

        // Relies on context and layout, which are set just above.
        setupContent();

        return layout;
    }

    @Override
    public View getContentView() {
        return layout;
    }

    @Override
    public int getThumbnailSize(Context context) {
        // Fixed size regardless of orientation
        return 768;
    }

    @Override
    public void hidePlaceholder() {
        if (layout != null) {
            ImageView placeholderImageView = layout.findViewById(R.id.placeholder_imageview);
            if (placeholderImageView != null) {
                placeholderImageView.setImageDrawable(null);
                ViewGroup parent = (ViewGroup) placeholderImageView.getParent();
                // Once the placeholder is removed, later calls find no placeholder view and do
                // nothing.
                parent.removeView(placeholderImageView);
            }
        }
    }

    @Override
    public void onDestroyEntry() {
        super.onDestroyEntry();

        // backgroundImage is assigned in setupContent, so this relies on create having run.
        backgroundImage.setImageBitmap(null);
        backgroundBitmap = null;
    }

    /**
     * Swaps in the placeholder drawable that matches the new orientation.
     */
    @Override
    public void onEventMainThread(OrientationChangedEvent event) {
        ImageView placeholder = layout.findViewById(R.id.placeholder_imageview);
        placeholder.setImageDrawable(getPlaceholder());
    }

    /**
     * Builds an index from landscape (1) plus twice tablet (2) and picks one of four drawables. A
     * tablet in landscape gives 1 + 2 = 3, and a phone in portrait gives 0, which falls to the
     * default.
     */
    private Drawable getPlaceholder() {
        Resources resources = context.getResources();
        int drawableId;
        int offset = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;
        boolean isTablet = resources.getBoolean(R.bool.isTablet);

        switch (offset + 2 * (isTablet ? 1 : 0)) {
            case 3:
                drawableId = R.drawable.latest_issue_component_tablet_landscape;
                break;
            case 2:
                drawableId = R.drawable.latest_issue_component_tablet_portrait;
                break;
            case 1:
                drawableId = R.drawable.latest_issue_component_phone_landscape;
                break;
            default:
                drawableId = R.drawable.latest_issue_component_phone_portrait;
                break;
        }

        return resources.getDrawable(drawableId);
    }

    @Override
    public void onSaveInstanceState(Bundle state, final String SAVE_STATE_KEY) {
        super.onSaveInstanceState(state, SAVE_STATE_KEY);
    }

    /**
     * Does nothing for this component.
     */
    @Override
    public void setReadButtonText(boolean isFree) {
    }

    @Override
    public void setThumbnail(String checksum, Bitmap thumbnail) {
        super.setThumbnail(checksum, thumbnail);

        // The blur runs off the main thread. A null or recycled thumbnail stops here, which leaves
        // the placeholder in place and the component not marked finished.
        Dispatch.async.bg(() -> {
            if (thumbnail == null || thumbnail.isRecycled()) return;
            Bitmap blurred = BitmapUtils.fastBlur(thumbnail, 0.9f);
            // The view updates run back on the main thread.
            Dispatch.async.main(() -> {
                backgroundBitmap = blurred;
                backgroundImage.setImageDrawable(CustomBitmapDrawable.create(backgroundBitmap));
                // The component is marked finished and the placeholder removed only after the
                // blurred background is shown.
                setFinished(true);
                hidePlaceholder();
            });
        });
    }

    @Override
    public void setupContent() {
        // Inflated without a parent and added to the outer layout below.
        ViewGroup newLayout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.start_page_component_latest_issue_header, null, false);
        init(context, newLayout);

        backgroundImage = newLayout.findViewById(R.id.background_image);
        backgroundImage.setBackgroundColor(params.parsedBackgroundColor());
        // Reuses a bitmap blurred by an earlier setThumbnail, so rebuilt content need not wait for
        // another blur.
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            backgroundImage.setImageDrawable(CustomBitmapDrawable.create(backgroundBitmap));
        }

        // Index 0 puts the header behind any placeholder still in the layout, which stays on top
        // until hidePlaceholder removes it.
        layout.addView(newLayout, 0);

        setupDownloadComponents(newLayout);
    }

}
