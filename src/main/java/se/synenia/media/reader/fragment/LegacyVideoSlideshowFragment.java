/*
 * Slideshow page for an external video. It shows the video's preview image dimmed behind a white
 * play icon, and tapping play opens the video's page URL in another app. init stores the Video on
 * top of the base initialization, and loadBitmap fetches the preview from its image URL on a
 * background thread and sets it on the main thread. onCreateView binds the inherited views,
 * applies the display settings and wires the same caption and tap behavior as image slides, except
 * that starting text-to-speech first resets the reader's position.
 */
package se.synenia.media.reader.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.percentlayout.widget.PercentRelativeLayout;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.SlideshowAdapter;
import se.synenia.media.reader.dialog.ReaderSettingsDialog;
import se.synenia.media.reader.drawable.CustomBitmapDrawable;
import se.synenia.media.reader.model.ReaderSettingsValues;
import se.synenia.media.reader.model.Video;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.utils.BitmapUtils;
import se.synenia.tts.TtsService;

public class LegacyVideoSlideshowFragment extends SlideshowFragment {

    private static final String TAG = LegacyVideoSlideshowFragment.class.getSimpleName();

    private Video video = null;

    /**
     * Any exception from init is logged and null is returned, so callers must handle a null
     * fragment.
     */
    public static LegacyVideoSlideshowFragment newInstance(SlideshowAdapter adapter, Video video, Spanned captionString) {
        try {
            LegacyVideoSlideshowFragment f = new LegacyVideoSlideshowFragment();
            f.init(adapter, video, captionString);
            return f;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * The video must be set before loadBitmap's background task runs, since that task returns
     * without loading anything while it is null.
     */
    public void init(SlideshowAdapter adapter, Video video, Spanned captionString) {
        super.init(adapter, checksum, captionString);
        this.video = video;
    }

    @Override
    public synchronized void loadBitmap(final boolean backgroundJobsAsapPlease) {
        Dispatch.async.bg(new Runnable() {
            @Override
            public void run() {
                if(video == null) {
                    return;
                }
                final Bitmap bitmap = BitmapUtils.getBitmapFromURL(video.getImageUrl());
                Dispatch.async.main(new Runnable() {
                    @Override
                    public void run() {
                        Drawable drawable = CustomBitmapDrawable.create(bitmap);

                        imageView.setImageDrawable(drawable);
                        imageViewProgressBar.setVisibility(View.GONE);
                    }
                });
            }
        });
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = container;

        PercentRelativeLayout root = (PercentRelativeLayout) inflater.inflate(R.layout.fragment_reader_legacy_video_slideshow_page, container, false);

        imageView = root.findViewById(R.id.image_view);
        imageViewProgressBar = root.findViewById(R.id.image_view_progress_bar);
        shortTextView = root.findViewById(R.id.short_text_view);
        viewMoreTextView = root.findViewById(R.id.view_more_label);
        viewMoreButton = root.findViewById(R.id.view_more_button);
        longTextView = root.findViewById(R.id.text_view);
        textScroll = root.findViewById(R.id.text_scroll_view);

        // Zoom is turned off, and the preview is multiplied with light gray so it sits darkened
        // under the play button.
        imageView.setScaleEnabled(false);
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);
        imageView.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
        imageView.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
            @Override
            public void onSingleTapConfirmed() {
                if(!shouldShowShortCaption)
                    setShortCaptionVisible(true);
                else
                    adapter.toggleOverlayVisible();
            }
        });

        // The play icon is tinted white so it stands out on the dimmed preview.
        Drawable d = getContext().getResources().getDrawable(R.drawable.ic_play_filled);
        DrawableCompat.setTint(d, Color.WHITE);

        ImageButton playButton = root.findViewById(R.id.play_button);
        playButton.setImageDrawable(d);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the page URL with ACTION_VIEW; if no app handles it, the failure is logged
                // and the tap has no effect.
                Uri uri = Uri.parse(video.getPageUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "No app can open " + uri, e);
                }
            }
        });

        // Returns at once; the progress bar stays until the background fetch and main-thread
        // update finish.
        loadBitmap(true);

        ReaderSettingsValues readerSettings = ReaderSettingsDialog.getValues(getContext());
        root.setBackgroundColor(readerSettings.getDisplayMode().getBackgroundColor());

        this.initTextView(longTextView, readerSettings);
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
                            // The reader's position is reset before each start.
                            adapter.getReader().resetPos();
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
                // The parameters are the new left, top, right and bottom, then the old four. A
                // move of the left or right edge, such as a width change on rotation, brings the
                // short caption back.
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
