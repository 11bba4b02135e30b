/*
 * Slideshow page for a stored image with an optional caption. newInstance initializes the fragment
 * from the adapter, media checksum and caption. onCreateView binds the views inherited from
 * SlideshowFragment, loads the image synchronously, and applies the reader display settings to the
 * background and text. Single taps on the image show the short caption or toggle the adapter's
 * overlay, and the more button switches to the long caption. With text-to-speech enabled, touches
 * on the long caption start or stop reading.
 */
package se.synenia.media.reader.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentRelativeLayout;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.SlideshowAdapter;
import se.synenia.media.reader.dialog.ReaderSettingsDialog;
import se.synenia.media.reader.model.ReaderSettingsValues;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.utils.BitmapUtils;
import se.synenia.media.reader.utils.StorageUtils;
import se.synenia.tts.TtsService;

public class ImageSlideshowFragment extends SlideshowFragment {

    private static final String TAG = ImageSlideshowFragment.class.getSimpleName();


    /**
     * Any exception from init is logged and null is returned, so callers must handle a null
     * fragment.
     */
    public static ImageSlideshowFragment newInstance(SlideshowAdapter adapter, String checksum, Spanned captionString) {
        try {
            ImageSlideshowFragment f = new ImageSlideshowFragment();
            f.init(adapter, checksum, captionString);
            return f;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }


    @Override
    public void loadBitmap(final boolean backgroundJobsAsapPlease) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = BitmapUtils.loadBitmap(StorageUtils.getMediaPath(adapter.getIssueIdentifier(), checksum));
                if (bitmap == null) {
                    return;
                }

                Runnable uiRun = new Runnable() {
                    public void run() {
                        // The decoded bitmap is scaled relative to the screen size before it is
                        // set on the image view.
                        Bitmap b = BitmapUtils.scaleBitmapToScreenSize(getContext(), bitmap, 3);
                        imageView.setImageBitmap(b);
                        imageViewProgressBar.setVisibility(View.GONE);
                    }
                };
                if(backgroundJobsAsapPlease)
                    uiRun.run();
                else
                    Dispatch.async.main(uiRun);
            }
        };

        if(backgroundJobsAsapPlease)
            runnable.run();
        else
            Dispatch.async.bg(runnable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = container;

        PercentRelativeLayout root = (PercentRelativeLayout) inflater.inflate(R.layout.fragment_reader_slideshow_page, container, false);

        imageView = root.findViewById(R.id.image_view);
        imageViewProgressBar = root.findViewById(R.id.image_view_progress_bar);
        shortTextView = root.findViewById(R.id.short_text_view);
        viewMoreTextView = root.findViewById(R.id.view_more_label);
        viewMoreButton = root.findViewById(R.id.view_more_button);
        longTextView = root.findViewById(R.id.text_view);
        textScroll = root.findViewById(R.id.text_scroll_view);

        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);
        imageView.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
            @Override
            public void onSingleTapConfirmed() {
                // While the short caption flag is false, a tap brings the short caption back; once
                // it is set, taps toggle the adapter's overlay instead.
                if(!shouldShowShortCaption)
                    setShortCaptionVisible(true);
                else
                    adapter.toggleOverlayVisible();
            }
        });

        // Called with true, so the image is decoded and set on the main thread during
        // onCreateView, before the view is returned.
        loadBitmap(true);

        ReaderSettingsValues readerSettings = ReaderSettingsDialog.getValues(getContext());
        root.setBackgroundColor(readerSettings.getDisplayMode().getBackgroundColor());

        this.initTextView(longTextView, readerSettings);
        // Margin and padding are computed from the container width as it is at this moment.
        this.updateTextViewMargin(longTextView, container.getWidth(), readerSettings);

        this.initTextView(shortTextView, readerSettings);
        this.updateTextViewPadding(shortTextView, container.getWidth(), readerSettings);

        textScroll.setBackgroundColor(readerSettings.getDisplayMode().getBackgroundColor());

        // With no caption, every caption view is hidden and no caption listeners are attached.
        if(isCaptionEmpty()) {
            shortTextView.setVisibility(View.GONE);
            viewMoreTextView.setVisibility(View.GONE);
            viewMoreButton.setVisibility(View.GONE);
            textScroll.setVisibility(View.GONE);
        } else {
            longTextView.setText(captionString);
            shortTextView.setText(captionString);
            if (readerSettings.isTtsEnabled()) {
                longTextView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {

                        // Every touch is consumed, and only the finger lift toggles reading, so
                        // one tap starts or stops it once.
                        if (MotionEvent.ACTION_UP != event.getAction()) {
                            return true;
                        }

                        if (adapter.getReader().isReading()) {
                            adapter.getReader().stopReading();
                            TtsService.stopPlayback();
                        } else {
                            adapter.getReader().startReading();
                        }

                        return true;
                    }
                });
            }
            viewMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setShortCaptionVisible(false);
                }
            });
        }

        root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
                // The parameters are the new left, top, right and bottom, then the old four. When
                // the left or right edge moved, for example the width changing on rotation, the
                // short caption is shown again.
                if(i5 != i || i7 != i3)
                    setShortCaptionVisible(true);
            }
        });
        // Set only after every view field is assigned; if the page is already visible, reading
        // setup and the short caption run here at once.
        created = true;
        if(visible) {
            initReader();
            setShortCaptionVisible(true);
        }

        // Matches the caption opacity to the adapter's overlay: 1 when the overlay is shown, 0
        // when it is hidden.
        setTextAlpha(adapter.isOverlayVisible() ? 1F : 0F);

        return root;
    }
}
