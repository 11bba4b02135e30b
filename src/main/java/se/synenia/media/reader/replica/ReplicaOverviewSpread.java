/*
 * A ConstraintLayout cell in the replica overview that shows one spread: left and right page
 * thumbnails, page-number labels and a loading indicator. onFinishInflate looks up the children,
 * sets the label font, and installs shadow backgrounds whose edge queries read the current
 * selection and visibility each time they are asked. Because of that, the backgrounds follow later
 * changes without being replaced. set binds one spread: it registers with EventBus, formats the
 * labels, stores the ids, shows or hides each page, picks the label and paddings from a two-bit
 * code, and starts the thumbnail loads. recycle undoes the registration and releases the bitmaps.
 */
package se.synenia.media.reader.replica;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import se.synenia.media.reader.R;
import se.synenia.media.reader.drawable.BoxShadowDrawable;
import se.synenia.media.reader.drawable.CustomBitmapDrawable;
import se.synenia.media.reader.model.Font;
import se.synenia.media.reader.model.FontWeight;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.Media;
import se.synenia.media.reader.screens.replicaoverview.adapter.viewholder.PageClickListener;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.ViewUtils;

public class ReplicaOverviewSpread extends ConstraintLayout {
    /**
     * The identifier, spread id and page numbers are read by the click listeners at click time, so
     * clicks always report the values from the latest set call.
     */
    private IssueIdentifier issueIdentifier = null;
    private int spreadId = -1;
    private int leftPageNumber = -1;
    private int rightPageNumber = -1;

    private ImageView leftImageView = null;
    private ImageView rightImageView = null;
    private TextView spreadLabelLeft = null;
    private TextView spreadLabelRight = null;
    private View loadingView = null;

    private boolean selected = false;

    public ReplicaOverviewSpread(Context context) {
        super(context);
    }

    public ReplicaOverviewSpread(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReplicaOverviewSpread(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void loadLeftMedia(Media media) {
        ThumbnailImageLoader.load(issueIdentifier, media, leftImageView);
    }

    private void loadRightMedia(Media media) {
        ThumbnailImageLoader.load(issueIdentifier, media, rightImageView);
    }

    /**
     * Edge 2 of the left image and edge 0 of the right image get a shadow or selection border only
     * when the other page is not VISIBLE. The two pages therefore show no shadow or border between
     * them when both are present.
     */
    private void updateShadows() {
        int shadowSize = ViewUtils.dpToPx(4);
        int outsetRadius = ViewUtils.dpToPx(4);

        leftImageView.setBackground(new BoxShadowDrawable(0xfff7f7f8, 0x40000000, 0xff4a90e2, new BoxShadowDrawable.StandardAdapter(0, shadowSize, outsetRadius) {
            @Override
            public boolean[] queryEnabledSelectionEdges() {
                // This is read at draw time, so setSelected plus invalidate is enough to change
                // the border.
                boolean combSelected = ReplicaOverviewSpread.this.selected;
                selectionEdges[0] = combSelected;
                selectionEdges[1] = combSelected;
                selectionEdges[2] = combSelected && (ReplicaOverviewSpread.this.rightImageView.getVisibility() != VISIBLE);
                selectionEdges[3] = combSelected;
                return selectionEdges;
            }
            @Override
            public boolean[] queryEnabledShadowEdges() {
                shadowEdges[0] = true;
                shadowEdges[1] = true;
                shadowEdges[2] = ReplicaOverviewSpread.this.rightImageView.getVisibility() != VISIBLE;
                shadowEdges[3] = true;
                return shadowEdges;
            }
        }));
        rightImageView.setBackground(new BoxShadowDrawable(0xfff7f7f8, 0x40000000, 0xff4a90e2, new BoxShadowDrawable.StandardAdapter(0, shadowSize, outsetRadius) {
            @Override
            public boolean[] queryEnabledSelectionEdges() {
                boolean combSelected = ReplicaOverviewSpread.this.selected;
                selectionEdges[0] = combSelected && (ReplicaOverviewSpread.this.leftImageView.getVisibility() != VISIBLE);
                selectionEdges[1] = combSelected;
                selectionEdges[2] = combSelected;
                selectionEdges[3] = combSelected;
                return selectionEdges;
            }
            @Override
            public boolean[] queryEnabledShadowEdges() {
                shadowEdges[0] = ReplicaOverviewSpread.this.leftImageView.getVisibility() != VISIBLE;
                shadowEdges[1] = true;
                shadowEdges[2] = true;
                shadowEdges[3] = true;
                return shadowEdges;
            }
        }));
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        this.leftImageView = findViewById(R.id.left_image_view);
        this.rightImageView = findViewById(R.id.right_image_view);
        this.spreadLabelLeft = findViewById(R.id.spread_label_left);
        this.spreadLabelRight = findViewById(R.id.spread_label_right);
        this.loadingView = findViewById(R.id.loading_view);

        Typeface typeface = Font.LATO.getTypeface(getContext(), FontWeight.REGULAR);
        spreadLabelLeft.setTypeface(typeface);
        spreadLabelRight.setTypeface(typeface);

        // Requires both image views, because each background's queries read the visibility of the
        // opposite image.
        updateShadows();

        requestLayout();
    }

    /**
     * Pairs with set. Afterwards issueIdentifier is null until set runs again, so a click in
     * between would report a null identifier.
     */
    public void recycle() {
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

        this.issueIdentifier = null;

        // Release memory (just to make sure).
        if (leftImageView != null) {
            Drawable drawable = leftImageView.getDrawable();
            if (drawable instanceof CustomBitmapDrawable)
                ((CustomBitmapDrawable) drawable).releaseBitmap();
        }
        if (rightImageView != null) {
            Drawable drawable = rightImageView.getDrawable();
            if (drawable instanceof CustomBitmapDrawable)
                ((CustomBitmapDrawable) drawable).releaseBitmap();
        }
    }

    public void set(int spreadId, int leftPageNumber, int rightPageNumber, Media leftMedia, Media rightMedia, IssueIdentifier issueIdentifier,
            boolean isSelected) {

        // The isRegistered guard stops repeated set calls on a reused cell from registering twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // Default label.
        String pageNumberFormat = getContext().getString(R.string.pagenum_format);

        // A negative left page number shows a dash in both labels.
        if (leftPageNumber < 0) {
            this.spreadLabelLeft.setText(String.format(pageNumberFormat, "-"));
            this.spreadLabelRight.setText(String.format(pageNumberFormat, "-"));
        }
        else {
            // A single-page spread gets the same number in both labels. Otherwise the left label
            // reads "L-L" and the right "L-R". For example, pages 2 and 3 give "2-2" and "2-3",
            // each formatted through pagenum_format.
            if (leftPageNumber == rightPageNumber) {
                String pageNumberLabel = String.format(pageNumberFormat, Integer.toString(leftPageNumber));
                this.spreadLabelLeft.setText(pageNumberLabel);
                this.spreadLabelRight.setText(pageNumberLabel);
            } else {
                this.spreadLabelLeft.setText(String.format(pageNumberFormat, leftPageNumber + "-" + leftPageNumber));
                this.spreadLabelRight.setText(String.format(pageNumberFormat, leftPageNumber + "-" + rightPageNumber));
            }
        }

        // Updates the label colours and the flag the shadow backgrounds read.
        this.setSelected(isSelected);

        // Bookkeeping.
        this.issueIdentifier = issueIdentifier;
        this.spreadId = spreadId;
        this.leftPageNumber = leftPageNumber;
        this.rightPageNumber = rightPageNumber;

        // Left image.
        int combLeftDefaultLabel = 0;
        // INVISIBLE rather than GONE keeps the page's space in the layout.
        if (leftMedia == null) {
            leftImageView.setVisibility(View.INVISIBLE);
            combLeftDefaultLabel = 0;
        }
        else {
            leftImageView.setVisibility(View.VISIBLE);
            combLeftDefaultLabel = 1;
        }
        // Right image.
        int combRightDefaultLabel = 0;
        if (rightMedia == null) {
            rightImageView.setVisibility(View.INVISIBLE);
            combRightDefaultLabel = 0;
        }
        else {
            rightImageView.setVisibility(View.VISIBLE);
            combRightDefaultLabel = 1;
        }

        // The left label shows only when the left page is present and the right is not. Every
        // other case, including both pages, right only and neither, shows the right label.
        if (combLeftDefaultLabel == 1 && combRightDefaultLabel == 0) {
            this.spreadLabelLeft.setVisibility(View.VISIBLE);
            this.spreadLabelRight.setVisibility(View.GONE);
        }
        else {
            this.spreadLabelLeft.setVisibility(View.GONE);
            this.spreadLabelRight.setVisibility(View.VISIBLE);
        }

        final int imagePadding = ViewUtils.dpToPx(4);
        // The left flag is the high bit and the right flag the low bit. For example, left only
        // gives 2 and both pages give 3.
        final int comb = (combLeftDefaultLabel << 1) | combRightDefaultLabel;

        switch (comb) {
            case 0:
                // 0 0
                // Reset paddings
                leftImageView.setPadding(0, 0, 0, 0);
                rightImageView.setPadding(0, 0, 0, 0);

                break;
            case 1:
                // 0 1
                // Pad right.
                leftImageView.setPadding(0, 0, 0, 0);
                rightImageView.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);

                break;
            case 2:
                // 1 0
                // Pad left.
                leftImageView.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
                rightImageView.setPadding(0, 0, 0, 0);

                break;
            case 3:
                // 1 1
                leftImageView.setPadding(imagePadding, imagePadding, 0, imagePadding);
                rightImageView.setPadding(0, imagePadding, imagePadding, imagePadding);

                break;
        }

        // Called even when the media is null.
        loadLeftMedia(leftMedia);
        loadRightMedia(rightMedia);
    }

    public void setIsLoading(boolean enabled) {
        this.loadingView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * A null listener clears both image click handlers.
     */
    public void setPageClickListener(final PageClickListener pageClickListener) {
        if (pageClickListener != null) {
            this.leftImageView.setOnClickListener(view -> {
                pageClickListener.onPageClick(issueIdentifier, spreadId, leftPageNumber);
            });
            this.rightImageView.setOnClickListener(view -> {
                pageClickListener.onPageClick(issueIdentifier, spreadId, rightPageNumber);
            });
        }
        else {
            this.leftImageView.setOnClickListener(null);
            this.rightImageView.setOnClickListener(null);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        this.selected = selected;

        int greyColor = 0xff494e55;
        int actColor = 0xff4a90e2;

        // Both expressions give the same colour for a given selected value, so the two labels
        // always match.
        this.spreadLabelLeft.setBackgroundColor(  selected ? actColor : greyColor);
        this.spreadLabelRight.setBackgroundColor(!selected ? greyColor : actColor);

        // Forces a redraw so the shadow backgrounds query the new selection state.
        invalidate();
    }
    @Override
    public String toString() {
        // Before inflation has finished, the label is not yet found, so a fixed name is returned.
        if (spreadLabelLeft == null)
            return "Spread";
        return "Spread " + spreadLabelLeft.getText();
    }
}
