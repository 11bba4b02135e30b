/*
 * Base slideshow page that shows one media image with a caption under it. The adapter and checksum
 * given to init pick the stored media file that loadBitmap decodes, and a MediaFetchedEvent
 * carrying the same checksum triggers a fresh load. The caption is either shown as a one-line
 * short text with a view-more control next to it or hidden, based on its measured width against
 * the reader settings' line width; the long text sits in a scroll view. When the page is both
 * created and visible to the user, initReader points the adapter's shared Reader at this caption,
 * and the selection callback scrolls the long text to the current sentence. The view fields start
 * null and several methods use them without checks, so they must be filled in before those methods
 * run.
 */
package se.synenia.media.reader.fragment;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import se.synenia.media.reader.activity.SlideshowAdapter;
import se.synenia.media.reader.dialog.ReaderSettingsDialog;
import se.synenia.media.reader.drawable.CustomBitmapDrawable;
import se.synenia.media.reader.event.MediaFetchedEvent;
import se.synenia.media.reader.model.ReaderSettingsValues;
import se.synenia.media.reader.reader.CharacterPointer;
import se.synenia.media.reader.reader.Document;
import se.synenia.media.reader.reader.Range;
import se.synenia.media.reader.reader.Reader;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.BitmapUtils;
import se.synenia.media.reader.utils.StorageUtils;

public abstract class SlideshowFragment extends BaseFragment {
    public SlideshowAdapter adapter;

    public String checksum = null;
    public String captionString = null;

    public View container = null;
    public ImageViewTouch imageView = null;
    public ProgressBar imageViewProgressBar = null;

    public TextView shortTextView = null;
    public TextView viewMoreTextView = null;
    public View viewMoreButton = null;
    public TextView longTextView = null;

    public ScrollView textScroll = null;
    public boolean visible = false;
    public boolean created = false;

    public boolean shouldShowShortCaption = true;

    /**
     * Splits the unused share of the width evenly between the two sides: a 1000 px container with
     * a line width of 0.8 gives (int)(1000 * 0.2 / 2) = 100 px per side. A line width of 1 gives
     * 0, and the cast truncates toward zero.
     */
    private int calculateSideMargin(int containerWidth, ReaderSettingsValues
        readerSettingsValues) {
        float lineWidth = readerSettingsValues.getLineWidth();
        return (int) (containerWidth * (1.0F - lineWidth) / 2.0F);
    }

    /**
     * A null caption leaves captionString null, which later makes initReader return early and
     * updateTextViewVisibility hide every text view. The Spanned is turned into plain text here,
     * so any styling is dropped.
     */
    public void init(SlideshowAdapter adapter, String checksum, Spanned caption) {
        this.adapter = adapter;
        this.checksum = checksum;
        if (caption != null) {
            this.captionString = caption.toString();
        }
    }

    /**
     * Resets the adapter's shared Reader to the start of this caption, so the Reader follows
     * whichever page called this last. It returns without touching the Reader when there is no
     * caption or when the scroll view or long text view is not set, because the selection callback
     * needs both of them.
     */
    public void initReader() {
        if (this.captionString == null) {
            return;
        }

        Document document = new Document(getContext(), this.captionString);

        if (textScroll == null) {
            return;
        }

        if (longTextView == null) {
            return;
        }

        Reader reader = adapter.getReader();
        reader.reset(document.beginningOfDocument(), new TextSelectCallback(textScroll, longTextView),
            new Reader.EndOfTextListener() {
                @Override
                public void onEndOfText() {
                    // no-op
                }
            });
    }

    /**
     * A null view is ignored, so callers may pass a view that is not inflated yet. Line spacing is
     * a pure multiplier with no extra pixels added, and both colors come from the current display
     * mode.
     */
    public void initTextView(TextView textView, ReaderSettingsValues readerSettingsValues) {
        if (textView == null) {
            return;
        }
        textView.setTextSize(readerSettingsValues.getTextSizeSp());
        textView.setLineSpacing(0, readerSettingsValues.getLineSpacing());
        textView.setTypeface(readerSettingsValues.getTypeface(), Typeface.NORMAL);
        textView.setBackgroundColor(readerSettingsValues.getDisplayMode().getBackgroundColor());
        textView.setTextColor(readerSettingsValues.getDisplayMode().getForegroundColor());
    }

    /**
     * Whitespace-only captions count as empty, so "   " returns true.
     */
    public boolean isCaptionEmpty() {
        if (captionString == null) {
            return true;
        }

        return captionString.trim().isEmpty();
    }

    /**
     * Decodes the stored media for this page's checksum, shows it and hides the progress bar. With
     * immediately true, both the decode and the view update run on the calling thread, which must
     * therefore be the main thread. Otherwise the decode runs through the background dispatcher
     * and the view update is posted to main. synchronized covers only the scheduling, not the
     * asynchronous work.
     */
    public synchronized void loadBitmap(final boolean immediately) {
        Runnable bitmapLoadingRunnable = () -> {
            Bitmap bitmap = BitmapUtils.loadBitmap(
                StorageUtils.getMediaPath(adapter.getIssueIdentifier(), checksum));

            // When the loader returns null, nothing changes and the progress bar keeps showing; a
            // later matching MediaFetchedEvent tries again.
            if (bitmap == null) {
                return;
            }

            Runnable bitmapSettingRunnable = () -> {
                imageView.setImageDrawable(CustomBitmapDrawable.create(bitmap));
                imageViewProgressBar.setVisibility(View.GONE);
            };

            if (immediately) {
                bitmapSettingRunnable.run();
            } else {
                Dispatch.async.main(bitmapSettingRunnable);
            }
        };

        if (immediately) {
            // immediate execution
            bitmapLoadingRunnable.run();
        } else {
            Dispatch.async.bg(bitmapLoadingRunnable);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering only when not yet registered keeps one subscription per fragment. It stays
        // active until onDestroy, so events also arrive while the page is off screen.
        if (! EventBus.getDefault().isRegistered(SlideshowFragment.this)) {
            EventBus.getDefault().register(SlideshowFragment.this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(SlideshowFragment.this)) {
            EventBus.getDefault().unregister(SlideshowFragment.this);
        }
    }

    /**
     * The bus calls this on the main thread for every fetched media item; only a checksum match
     * reloads, and it loads in background mode. checksum must be non-null here, or equals throws.
     */
    public void onEventMainThread(MediaFetchedEvent event) {
        if (checksum.equals(event.getMedia().getChecksum())) {
            loadBitmap(false);
        }
    }

    /**
     * The layout is recomputed at once, so container and all the text views must already exist.
     */
    public void setShortCaptionVisible(boolean visible) {
        shouldShowShortCaption = visible;
        updateTextViewVisibility();
    }

    /**
     * The view's layout params must be MarginLayoutParams, or the cast throws. Top and bottom
     * margins keep their values, and setting the params again requests a new layout.
     */
    private void setMargins(View view, int left, int right) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.leftMargin = left;
        params.rightMargin = right;
        view.setLayoutParams(params);
    }

    private void setPadding(View view, int left, int right) {
        int top = view.getPaddingTop();
        int bottom = view.getPaddingBottom();
        view.setPadding(left, top, right, bottom);
    }

    /**
     * Fades the caption views together; the view-more button keeps its own alpha.
     */
    public void setTextAlpha(float alpha) {
        textScroll.setAlpha(alpha);
        shortTextView.setAlpha(alpha);
        viewMoreTextView.setAlpha(alpha);
    }

    /**
     * Showing reruns the full width check instead of forcing VISIBLE, so a caption that fits on
     * one line, or one turned off through setShortCaptionVisible, stays hidden. Hiding uses GONE,
     * so the views give up their layout space, whereas updateTextViewVisibility uses INVISIBLE.
     */
    public void setTextVisible(boolean visible) {
        if (visible) {
            updateTextViewVisibility();
        } else {
            textScroll.setVisibility(View.GONE);
            shortTextView.setVisibility(View.GONE);
            viewMoreTextView.setVisibility(View.GONE);
            viewMoreButton.setVisibility(View.GONE);
        }
    }

    /**
     * The reader is reset only for the page the user is looking at, and only once created is set;
     * a page that becomes visible before then gets no reset from this call.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        visible = isVisibleToUser;

        if (visible && created) {
            initReader();
        }
    }

    /**
     * Decides whether the caption row and the long text are shown, then centres the short text and
     * the view-more label. Worked case: a 1000 px container with line width 0.8 gives
     * maxWidthMargin 100 and maxWidth 900, so the caption counts as one line when its measured
     * width is at most 800.
     */
    private void updateTextViewVisibility() {
        int containerWidth = container.getWidth();

        ReaderSettingsValues readerSettingsValues = ReaderSettingsDialog.getValues(getContext());
        // The long text view is restyled and its margins reset on every call, so changed reader
        // settings take effect whenever visibility is recomputed.
        initTextView(longTextView, readerSettingsValues);

        updateTextViewMargin(longTextView, containerWidth, readerSettingsValues);

        int maxWidthMargin = calculateSideMargin(containerWidth, readerSettingsValues);

        int maxWidth = containerWidth - maxWidthMargin;

        Rect textBounds = new Rect();

        // With no caption, every text view is hidden before any measuring, since getTextBounds
        // needs a non-null string.
        if (captionString == null) {
            shortTextView.setVisibility(View.INVISIBLE);
            viewMoreTextView.setVisibility(View.INVISIBLE);
            viewMoreButton.setVisibility(View.INVISIBLE);
            textScroll.setVisibility(View.INVISIBLE);
            return;
        }
        shortTextView.getPaint().getTextBounds(captionString, 0, captionString.length(), textBounds);

        boolean isOneLine = textBounds.width() <= (maxWidth - maxWidthMargin);
        // The short caption is needed when the text is too wide or the long text wraps
        boolean needsShortCaption = !isOneLine || (containerWidth > 0 && longTextView.getLayout() != null
                && longTextView.getLayout().getLineCount() > 1);

        // All four views share one visibility, so the scroll view holding the long text appears
        // only when the short caption row does.
        if (isCaptionEmpty() || ! needsShortCaption || ! shouldShowShortCaption) {
            shortTextView.setVisibility(View.INVISIBLE);
            viewMoreTextView.setVisibility(View.INVISIBLE);
            viewMoreButton.setVisibility(View.INVISIBLE);
            textScroll.setVisibility(View.INVISIBLE);
        } else {
            shortTextView.setVisibility(View.VISIBLE);
            viewMoreTextView.setVisibility(View.VISIBLE);
            viewMoreButton.setVisibility(View.VISIBLE);
            textScroll.setVisibility(View.VISIBLE);
            // Centres the short line plus the label: maxWidth 900, maxWidthMargin 100, a 500 px
            // line and a 100 px label give textMargin (800 - 600) / 2 = 100. The short text then
            // gets left padding 200 and right padding 300, which reserves the label's width, and
            // the label sits 200 px from the right. Math.max keeps the margin at 0 when the text
            // is wider than the space.
            shortTextView.getLineBounds(0, textBounds);
            int lineWidth = Math.min(shortTextView.getMeasuredWidth(), textBounds.width());
            int viewMoreWidth = viewMoreTextView.getMeasuredWidth();
            int textMargin = Math.max(0, ((maxWidth - maxWidthMargin - (lineWidth + viewMoreWidth)) / 2));

            setPadding(shortTextView, textMargin + maxWidthMargin, viewMoreWidth + maxWidthMargin + textMargin);
            setMargins(viewMoreTextView, 0, textMargin + maxWidthMargin);
        }
    }

    /**
     * Applies the calculateSideMargin share as layout margins on both sides. A zero width, as
     * before the first layout pass, leaves the margins unchanged.
     */
    public void updateTextViewMargin(TextView textView, int
        containerWidth, ReaderSettingsValues readerSettingsValues)
    {
        if (textView == null || 0 == containerWidth) {
            return;
        }

        int margin = calculateSideMargin(containerWidth, readerSettingsValues);
        setMargins(textView, margin, margin);
    }

    /**
     * Same share as updateTextViewMargin, but it insets the text inside the view's own bounds, so
     * the view's background still spans the full width.
     */
    public void updateTextViewPadding(TextView textView, int containerWidth, ReaderSettingsValues readerSettingsValues) {
        if (textView == null || 0 == containerWidth) {
            return;
        }

        int padding = calculateSideMargin(containerWidth, readerSettingsValues);
        setPadding(textView, padding, padding);
    }

    /**
     * Selection callback handed to the Reader. After the base handling, it scrolls the long text
     * so that the sentence holding the selected character is centred.
     */
    public class TextSelectCallback extends se.synenia.media.reader.reader.TextSelectCallback {
        private ScrollView textScroll;
        private TextView longTextView;

        public TextSelectCallback(ScrollView textScroll, TextView longTextView) {
            this.textScroll = textScroll;
            this.longTextView = longTextView;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public void select(CharacterPointer ptr) {
            super.select(ptr);

            Range range = Document.sentenceOf(ptr).range();

            Layout layout = longTextView.getLayout();
            // Skipped before the text is laid out and for empty sentences, where end - 1 would
            // point before the start.
            if (layout != null && range.length() > 0) {
                int lineHeight = longTextView.getLineHeight();
                int firstLine = layout.getLineForOffset(range.start);
                int lastLine = layout.getLineForOffset(range.end-1);
                int height = textScroll.getHeight();

                int hand = (firstLine * lineHeight + (lastLine + 1) * lineHeight) / 2;
                hand -= height / 2; // Center by moving half a screen up.

                textScroll.smoothScrollTo(0, hand);
            }
        }
    }
}
