/*
 * Shows one replica page as a grid of image tiles decoded from the page's media file, with fading
 * overlay views for the page's article and URL boxes. init stores the page and media; loadMedia
 * then computes the view's rectangle and starts doLoadMedia, posting it to the activity thread for
 * PDF and to a background thread otherwise. MediaGuard lets only one such load run at a time and
 * replays the latest call that arrived meanwhile. The first completed load only reports the
 * decoded page size and restarts itself; later loads run tile jobs and then ask the main thread to
 * relayout and redraw. onDraw paints the tiles of the grid that onLayout creates, and destroy
 * cancels queued jobs and frees the grid bitmaps and factory, leaving that to a running load if
 * one is in progress.
 */
package se.synenia.media.reader.replica;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.BaseFragmentActivity;
import se.synenia.media.reader.libjpeg.TiledJpeg;
import se.synenia.media.reader.math.Vector;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.Media;
import se.synenia.media.reader.model.MediaType;
import se.synenia.media.reader.model.ReplicaBox;
import se.synenia.media.reader.model.ReplicaPage;
import se.synenia.media.reader.replica.renderer.Tile;
import se.synenia.media.reader.replica.renderer.TileGrid;
import se.synenia.media.reader.replica.renderer.TileJob;
import se.synenia.media.reader.replica.renderer.TileJobFactory;
import se.synenia.media.reader.replica.renderer.bitmap.BitmapTileJobFactory;
import se.synenia.media.reader.replica.renderer.jpeg.JpegTileJobFactory;
import se.synenia.media.reader.replica.renderer.pdf.PdfTileJobFactory;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.utils.AnimatedValue;
import se.synenia.media.reader.utils.MathUtils;
import se.synenia.media.reader.utils.ScrollTracker;
import se.synenia.media.reader.utils.StorageUtils;
import se.synenia.media.reader.utils.ViewUtils;
import se.synenia.media.reader.widget.MagicLayout;
import se.synenia.media.reader.widget.MagicLayoutParams;
import se.synenia.media.reader.widget.ScrollView;
import se.synenia.media.reader.widget.ZoomView;

public class ReplicaPageView extends View implements View.OnLayoutChangeListener, ScrollView.OnScrollListener {

    private static final String TAG = ReplicaPageView.class.getSimpleName();

    /**
     * Page size used for measuring until init supplies the page's size or the first load reports
     * the decoded media's size.
     */
    private static final int DEFAULT_PAGE_WIDTH = 500;
    private static final int DEFAULT_PAGE_HEIGHT = 700;

    /**
     * Keys passed to TileGrid.setRect in onDraw, one for each of the four rectangles the grid
     * receives on every draw.
     */
    public static final int RECT_ON_SCREEN = 0;
    public static final int RECT_VIEW_SCALED = 1;
    public static final int RECT_VIEW = 2;
    public static final int RECT_PAGE = 3;

    /**
     * Posting invalidateJob to this main-looper handler schedules a redraw on the UI thread from
     * any thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable invalidateJob = this::invalidate;

    /**
     * Box coordinates are percentages of the page, which is how getBoxAt compares them with a
     * touch point.
     */
    private List<ReplicaBox> boxes;
    /**
     * View bounds passed through ViewUtils.transformToAncestor with replicaLayout and the parent;
     * updateViewRect rewrites it on each draw and each public load.
     */
    private final RectF viewRect = new RectF();
    private final Paint paint = new Paint();
    /**
     * Besides limiting loads to one at a time, this object is the lock that guards loadRunning and
     * releaseAfterLoad.
     */
    private final MediaGuard mediaGuard = new MediaGuard();
    /**
     * Created on the first onLayout from the laid-out size and kept for the view's lifetime;
     * releaseRenderResources only recycles its bitmaps.
     */
    private TileGrid tileGrid = null;
    private ViewUtils.Size pageSize = new ViewUtils.Size(DEFAULT_PAGE_WIDTH, DEFAULT_PAGE_HEIGHT);
    /**
     * Stays false until the first load posts the factory's page size; until then every load only
     * measures and renders no tiles, even when init already set a size from the replica page.
     */
    private boolean pageSizeIsSet = false;
    private IssueIdentifier issueIdentifier = null;
    private View replicaLayout = null;
    private MagicLayout rootLayout = null;
    private ProgressBar progressBar = null;
    private Media media = null;
    private MediaType mediaType = null;
    /**
     * Stays -1 when init gets no page; cancelRenderJobs matches queued TileJobs against this
     * number.
     */
    private int pageNr = -1;
    /**
     * Passed to the factory as the full-size flag and, in onDraw, decides whether off-screen tiles
     * are skipped.
     */
    private boolean visibleToUser = false;
    /**
     * Lets URL boxes flash once per period of visibility; setVisibleToUser clears it when the page
     * is hidden.
     */
    private boolean hasFlashedBoxes = false;
    /**
     * Overlay views currently added to rootLayout; showBoxViews appends to it and removeBoxViews
     * empties it when its fade ends.
     */
    private List<View> boxViews = new ArrayList<>();
    private AnimatedValue animator = null;
    private Timer boxFlashTimer = null;
    /**
     * Built on the first load that gets past the page-size step and then only updated; closed and
     * nulled by releaseRenderResources.
     */
    private TileJobFactory jobFactory = null;
    /**
     * Volatile because the render thread reads it between tile jobs while destroy sets it from the
     * UI side.
     */
    private volatile boolean isDestroyed = false;
    /**
     * Both flags are read and written only while holding mediaGuard, so destroy and the finishing
     * load agree on who frees the render resources.
     */
    private boolean releaseAfterLoad = false;
    private boolean loadRunning = false;

    public ReplicaPageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ReplicaPageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public ReplicaPageView(Context context) {
        super(context, null);
    }

    // ----------------------------------------
    // Public
    // ----------------------------------------

    public void init(IssueIdentifier issueIdentifier, View replicaLayout, MagicLayout rootLayout,
                     ReplicaPage replicaPage, Media media, ProgressBar progressBar) {
        // Without a replica page the boxes list is empty, pageNr stays -1 and the default size is
        // kept.
        this.replicaLayout = replicaLayout;
        this.issueIdentifier = issueIdentifier;
        this.rootLayout = rootLayout;
        this.progressBar = progressBar;
        this.media = media;
        if (replicaPage != null) {
            this.boxes = replicaPage.getBoxes();
            this.pageNr = replicaPage.getPageNumber();
            this.pageSize.set((int) replicaPage.getWidth(), (int) replicaPage.getHeight());
        }
        else {
            this.boxes = new ArrayList<>();
        }

        // No media hides both the page and the spinner; media not yet on disk shows the spinner
        // and waits for onMediaFetched to start the load.
        if (media == null) {
            setVisibility(GONE);
            progressBar.setVisibility(GONE);
        }
        else if (!mediaAvailable()) {
            progressBar.setVisibility(View.VISIBLE);
        }
        else {
            progressBar.setVisibility(View.VISIBLE);
            loadMedia();
        }
    }

    public void onMediaFetched(Media fetchedMedia) {
        // Only the fetch whose checksum matches this page's media starts a load; any other fetched
        // media is ignored.
        if (fetchedMedia == null
                || media == null
                || !fetchedMedia.getChecksum().equals(media.getChecksum())) {
            return;
        }
        loadMedia();
    }

    public boolean mediaAvailable() {
        // Null media counts as available, so setVisibleToUser still calls loadMedia, which then
        // just invalidates and returns.
        return media == null || StorageUtils.mediaExists(issueIdentifier, media.getFilename());
    }

    public void loadMedia() {
        // Refreshes viewRect from the current bounds so the private load receives the view's
        // present position.
        updateViewRect(getLeft(), getTop(), getWidth(), getHeight());
        loadMedia(viewRect.left, viewRect.top, viewRect.width(), viewRect.height());
    }

    /**
     * Synchronized on the view, the same monitor as updateViewRect. Every exit before acquire only
     * invalidates and takes no guard, so a later call can retry freely.
     */
    private synchronized void loadMedia(final double viewLeft, final double viewTop,
                                        final double viewWidth, final double viewHeight) {
        if (isDestroyed) {
            return;
        }
        if (media == null) {
            invalidate();
            return;
        }
        // A zero or negative size means the view has not been laid out yet; onLayout calls this
        // again once it has.
        if (viewWidth <= 0 || viewHeight <= 0) {
            invalidate();
            return;
        }

        File mediaFile = StorageUtils.getMediaFile(issueIdentifier, media);
        if (!mediaFile.exists()) {
            invalidate();
            return;
        }

        // The type is detected from the file itself once and then cached for every later load of
        // this view.
        if (mediaType == null) {
            mediaType = StorageUtils.getActualMediaType(mediaFile);
        }

        if (mediaType == null) {
            invalidate();
            return;
        }

        // When another load holds the guard, this call is stored as the pending one and replayed
        // on the main thread after that load releases it.
        if (!mediaGuard.acquire(viewLeft, viewTop, viewWidth, viewHeight)) {
            return;
        }

        // Sizes and flags are read here, on the calling thread, and passed into the job so the
        // worker reads no view state.
        double parentWidth = getParentWidth();
        double parentHeight = getParentHeight();

        int detectedWidth = getWidth();
        int detectedHeight = getHeight();

        boolean willUpdatePageSize = !pageSizeIsSet;
        boolean shouldRenderToFullSize = visibleToUser;
        File file = mediaFile;
        Runnable renderJob = () ->
                doLoadMedia(viewLeft, viewTop, viewWidth, viewHeight, parentWidth, parentHeight,
                        detectedWidth, detectedHeight, willUpdatePageSize, shouldRenderToFullSize, file);

        // PDF jobs are rendered on the activity thread.
        if (mediaType == MediaType.PDF) {
            ((BaseFragmentActivity) getContext()).postToActivityThread(renderJob);
        }
        else {
            // Every non-PDF type renders on the background dispatcher.
            Dispatch.async.bg(renderJob);
        }
    }

    /**
     * Runs on the worker thread. loadRunning is set under the guard lock so destroy can tell
     * whether to defer freeing; the outer finally releases the guard on every path, including the
     * early return and exceptions, which also replays any pending load.
     */
    @SuppressLint("NewApi")
    private void doLoadMedia(final double viewLeft, final double viewTop,
                             final double viewWidth, final double viewHeight,
                             double parentWidth, double parentHeight, int detectedWidth, int detectedHeight,
                             boolean willUpdatePageSize, boolean shouldRenderToFullSize, File file) {
        try {
            synchronized (mediaGuard) {
                // Destroyed before starting: nothing is built, and the finally block still
                // releases the guard.
                if (isDestroyed) {
                    return;
                }
                loadRunning = true;
            }
            long beginTime = System.currentTimeMillis();
            try {
                if (jobFactory == null) {
                    // JPEG first tries JpegTileJobFactory; a missing native library or a file it
                    // cannot open falls back to BitmapTileJobFactory, as does every type other
                    // than PDF and JPEG.
                    switch (mediaType) {
                        case PDF:
                            jobFactory = new PdfTileJobFactory(pageNr, tileGrid, shouldRenderToFullSize, parentWidth, parentHeight, file);
                            break;
                        case JPEG:
                            try {
                                jobFactory = new JpegTileJobFactory(pageNr, tileGrid, shouldRenderToFullSize, parentWidth, parentHeight, file);
                            }
                            catch (UnsatisfiedLinkError | TiledJpeg.OpenedFailedException e) {
                                Log.w(TAG, "Falling back to built in BitmapRegionDecoder");
                                jobFactory = new BitmapTileJobFactory(pageNr, tileGrid, shouldRenderToFullSize, parentWidth, parentHeight, file);
                            }
                            break;
                        default:
                            jobFactory = new BitmapTileJobFactory(pageNr, tileGrid, shouldRenderToFullSize, parentWidth, parentHeight, file);
                    }
                }
                else {
                    // Later loads reuse the open factory and only hand it the current visibility
                    // and parent size.
                    jobFactory.update(shouldRenderToFullSize, parentWidth, parentHeight);
                }
                RectF adjustedViewRect = makeAdjustedViewRect(
                        viewLeft, viewTop, viewWidth, viewHeight, jobFactory.getPageWidth() / (double) jobFactory.getPageHeight());
                // First load only: the decoded size is published on the main thread, which
                // relayouts and calls loadMedia again. If this job still holds the guard then,
                // that call becomes the pending one and is replayed once the finally block
                // releases it.
                if (willUpdatePageSize) {
                    int pageWidth = jobFactory.getPageWidth();
                    int pageHeight = jobFactory.getPageHeight();
                    Dispatch.async.main(() -> {
                        pageSize.set(pageWidth, pageHeight);
                        pageSizeIsSet = true;
                        getParent().requestLayout();
                        requestLayout();
                        invalidate();
                        loadMedia();
                    });
                    Log.d(TAG, "Waiting for page after " + (System.currentTimeMillis() - beginTime) / 1000.0 + " secs ");
                    return;
                }
                // Jobs run one after another on this thread; checking isDestroyed after each lets
                // destroy stop rendering between tiles.
                List<TileJob> jobs = jobFactory.createJobs(adjustedViewRect, detectedWidth, detectedHeight);
                // The local copy shadows the field and is only used by the log message.
                int pageNr = this.pageNr;
                for (TileJob job : jobs) {
                    job.run();
                    if (isDestroyed) {
                        Log.d(TAG, "Stop rendering of page " + pageNr);
                        break;
                    }
                }
                // After the tiles are rendered the main thread relayouts and redraws; the first
                // full-size render while visible also flashes the URL boxes once.
                if (!isDestroyed) {
                    Dispatch.async.main(() -> {
                        getParent().requestLayout();
                        requestLayout();
                        invalidate();
                        if (shouldRenderToFullSize && !hasFlashedBoxes) {
                            flashUrlBoxes();
                            hasFlashedBoxes = true;
                        }
                    });
                }
                Log.d(TAG, "Background job completed after " + (System.currentTimeMillis() - beginTime) / 1000.0 + " secs");
            }
            catch (Exception e) {
                // Failures are logged and swallowed; the finally block still clears the guard and
                // the running flag.
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        finally {
            boolean release;
            synchronized (mediaGuard) {
                mediaGuard.release();
                loadRunning = false;
                // releaseAfterLoad is read under the same lock destroy uses to test loadRunning,
                // so exactly one side frees the resources, here by posting it to the main thread.
                release = releaseAfterLoad;
            }
            if (release) {
                Dispatch.async.main(this::releaseRenderResources);
            }
        }
    }

    public void destroy() {
        // cancelRenderJobs sets isDestroyed before the lock is taken, so a load that has not yet
        // marked itself running returns without building anything.
        cancelRenderJobs();
        synchronized (mediaGuard) {
            // A running load frees the factory and bitmaps itself when it finishes; a load still
            // queued, or dropped with the activity thread, sees isDestroyed and frees nothing.
            if (loadRunning) {
                releaseAfterLoad = true;
                return;
            }
        }
        // No load is running, so the resources are freed right away on the caller's thread.
        releaseRenderResources();
    }

    private void releaseRenderResources() {
        // The grid is kept but its bitmaps are recycled; the factory is closed and set to null.
        if (tileGrid != null) {
            tileGrid.recycleBitmaps();
        }
        if (jobFactory != null) {
            jobFactory.close();
            jobFactory = null;
        }
    }

    public void flashAllBoxViews() {
        // Keeps TOTAL boxes that link to an article (id not -1) or carry a URL, then shows them
        // and hides them again after the flash delay.
        List<ReplicaBox> newBoxes = new ArrayList<>();
        for (ReplicaBox box : boxes) {
            if (box.getKindEnum() != ReplicaBox.Kind.TOTAL ||
                    (box.getArticleId() == -1
                            && box.getUrl() == null)) {
                continue;
            }
            newBoxes.add(box);
        }
        flashBoxViews(newBoxes);
    }

    public void flashBoxesRelatedToBox(ReplicaBox referenceBox) {
        // Keeps boxes with the reference's article id when that id is set and with its URL when
        // that is set; a reference with neither keeps every box, and the reference matches itself.
        // The views are shown without the timed hide.
        List<ReplicaBox> newBoxes = new ArrayList<>();
        for (ReplicaBox otherBox : boxes) {
            if ((referenceBox.getArticleId() != -1
                    && otherBox.getArticleId() != referenceBox.getArticleId())
                    || (referenceBox.getUrl() != null
                    && !referenceBox.getUrl().equals(otherBox.getUrl()))) {
                continue;
            }
            newBoxes.add(otherBox);
        }
        showBoxViews(newBoxes);
    }

    public void flashUrlBoxes() {
        // Flashes every box that has a URL, whatever its kind.
        List<ReplicaBox> newBoxes = new ArrayList<>();
        for (ReplicaBox otherBox : boxes) {
            if (otherBox.getUrl() == null) {
                continue;
            }
            newBoxes.add(otherBox);
        }
        flashBoxViews(newBoxes);
    }

    public ReplicaBox getBoxAt(Vector p) {
        // The point, in view pixels, becomes a percentage of the view: with a 400 px wide view, x
        // = 100 gives 25. Points outside the view return null, and when boxes overlap the last
        // matching box in list order wins, since the loop does not stop at the first hit.
        double xInPercent = 100.0 * p.x / getWidth();
        double yInPercent = 100.0 * p.y / getHeight();
        if (xInPercent < 0.0 || xInPercent > 100.0 || yInPercent < 0.0 || yInPercent > 100.0) {
            return null;
        }
        ReplicaBox hit = null;
        for (ReplicaBox box : boxes) {
            double boxLeft = box.getLeft();
            double boxTop = box.getTop();
            double boxRight = boxLeft + box.getWidth();
            double boxBottom = boxTop + box.getHeight();
            if (xInPercent >= boxLeft
                    && xInPercent <= boxRight
                    && yInPercent >= boxTop
                    && yInPercent <= boxBottom) {
                hit = box;
            }
        }
        return hit;
    }

    public int getPageHeight() {
        return pageSize.height;
    }

    public int getPageNr() {
        return pageNr;
    }

    public int getPageWidth() {
        return pageSize.width;
    }

    public void setArticleBoxesVisible(boolean visible) {
        // Showing flashes all boxes only when none are displayed, so repeated calls do not add
        // duplicate views; hiding starts the fade-out.
        if (visible) {
            if (boxViews.isEmpty()) {
                flashAllBoxViews();
            }
        }
        else {
            removeBoxViews();
        }
    }

    public void setVisibleToUser(boolean visible) {
        // Only a real change triggers a reload, because the full-size flag given to the factory
        // depends on visibility.
        boolean hasChanged = visibleToUser != visible;
        visibleToUser = visible;
        if (!visible) {
            hasFlashedBoxes = false;
        }
        if (hasChanged && mediaAvailable()) {
            loadMedia();
        }
    }

    // ----------------------------------------
    // Overrides
    // ----------------------------------------

    @Override
    public void onAttachedToWindow() {
        // The grandparent ZoomView's layout changes cause a relayout, and the end of its scrolling
        // causes a new load.
        super.onAttachedToWindow();

        ZoomView parent = getZoomView();
        if (parent == null) {
            return;
        }
        parent.addOnLayoutChangeListener(this);
        parent.addOnScrollListener(this);
    }

    @Override
    public void onDetachedFromWindow() {
        // Unregisters the same two listeners added when attached.
        super.onDetachedFromWindow();

        ZoomView parent = getZoomView();
        if (parent == null) {
            return;
        }
        parent.removeOnLayoutChangeListener(this);
        parent.removeOnScrollListener(this);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The white fill is drawn first, so the page area stays white until every tile is valid.
        canvas.drawARGB(255, 255, 255, 255);
        updateViewRect(getLeft(), getTop(), getWidth(), getHeight());

        // Tiles are drawn only once all are valid, so a partly rendered set is never shown.
        if (!tileGrid.areAllTilesValid()) {
            return;
        }

        double parentWidth = getParentWidth();
        double parentHeight = getParentHeight();

        // The four rectangles are set and the tiles drawn while holding the grid's monitor.
        synchronized (tileGrid) {
            tileGrid.setRect(RECT_ON_SCREEN, viewRect);
            tileGrid.setRect(RECT_VIEW_SCALED, 0, 0, viewRect.width(), viewRect.height());
            tileGrid.setRect(RECT_VIEW, 0, 0, getWidth(), getHeight());
            tileGrid.setRect(RECT_PAGE, 0, 0, getPageWidth(), getPageHeight());

            paint.setFilterBitmap(true);
            // A visible page draws only tiles that onScreen accepts for the parent size; a hidden
            // page draws every tile.
            if (visibleToUser) {
                for (Tile tile : tileGrid.tiles) {
                    if (tile.onScreen(parentWidth, parentHeight)) {
                        tile.draw(canvas, paint);
                    }
                }
            }
            else {
                for (Tile tile : tileGrid.tiles) {
                    tile.draw(canvas, paint);
                }
            }

            // The first draw with a full valid set hides the loading spinner.
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The grid is sized from the first layout only; later size changes reuse it.
        if (tileGrid == null) {
            tileGrid = createNewTileGrid(right - left, bottom - top);
        }

        // Changed bounds change the visible region, so the page is loaded again for the new
        // rectangle.
        if (changed) {
            updateViewRect(left, top, right - left, bottom - top);
            loadMedia(viewRect.left, viewRect.top, viewRect.width(), viewRect.height());
        }
    }

    @Override
    public void onLayoutChange(
            View v, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom
    ) {
        // Any change in the ZoomView's bounds posts a relayout and redraw, so onMeasure sees the
        // new parent size.
        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
            Dispatch.async.main(() -> {
                requestLayout();
                invalidate();
            });
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored; the page aspect is fitted inside the parent. With a
        // 1200x1200 parent and a 500x700 page the page aspect (about 0.714) is below the parent's
        // 1.0, giving width (int)(1200 * 0.714) = 857 and height 1200. A zero parent side measures
        // the raw page size.
        double parentWidth = getParentWidth();
        double parentHeight = getParentHeight();
        double pageWidth = getPageWidth();
        double pageHeight = getPageHeight();
        double pageAspect = pageWidth / pageHeight;
        double parentAspect = parentWidth / parentHeight;
        int measuredWidth, measuredHeight;

        if (parentWidth == 0 || parentHeight == 0) {
            measuredWidth = (int) pageWidth;
            measuredHeight = (int) pageHeight;
        }
        else {
            if (pageAspect > parentAspect) {
                measuredWidth = (int) parentWidth;
                measuredHeight = (int) (parentWidth / pageAspect);
            }
            else {
                measuredWidth = (int) (parentHeight * pageAspect);
                measuredHeight = (int) parentHeight;
            }
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    public void onScrollSpeedLimitExceededX(double speed) { }

    @Override
    public void onScrollSpeedLimitExceededY(double speed) { }

    @Override
    public void onScrollStart(ScrollTracker.ScrollPosInfo position) { }

    @Override
    public void onScroll(ScrollTracker.ScrollPosInfo position) { }

    @Override
    public void onScrollEnd(ScrollTracker.ScrollPosInfo position) {
        loadMedia();
    }

    @Override
    public String toString() {
        return "Page " + pageNr + ", " + pageSize.toString();
    }

    // ----------------------------------------
    // Private
    // ----------------------------------------

    private void cancelRenderJobs() {
        // Removes this page's queued TileJobs from the activity thread and cancels each removed
        // one, then marks the view destroyed, which blocks any later load for good.
        BaseFragmentActivity activity = (BaseFragmentActivity) getContext();
        if (activity != null) {
            activity.removeFromActivityThread(
                    (runnable) -> runnable instanceof TileJob && ((TileJob) runnable).getPageNr() == pageNr,
                    (runnable) -> {
                        if (runnable instanceof TileJob) {
                            ((TileJob) runnable).cancel();
                        }
                    }
            );
        }
        isDestroyed = true;
    }

    private TileGrid createNewTileGrid(int width, int height) {
        // Integer division gives one tile per 250 px per side, so a 1000x1400 view passes 4 and 5
        // and a side under 250 px passes 0; the 4 is passed as is.
        return new TileGrid(this, width / 250, height / 250, 4);
    }

    private void flashBoxViews(List<ReplicaBox> views) {
        // Cancelling the previous timer stops an earlier pending hide from cutting the new flash
        // short.
        if (boxFlashTimer != null) {
            boxFlashTimer.cancel();
            boxFlashTimer.purge();
            boxFlashTimer = null;
        }
        boxFlashTimer = new Timer("ReplicaPageView_boxFlashTimer");
        showBoxViews(views);
        TimerTask removeTask = new TimerTask() {
            @Override
            public void run() {
                // The timer thread posts the hide to rootLayout so the views are changed on the UI
                // thread, 1500 ms after they were shown.
                rootLayout.post(() -> setArticleBoxesVisible(false));
            }
        };
        boxFlashTimer.schedule(removeTask, 1500L);
    }

    private double getParentHeight() {
        ZoomView parent = getZoomView();
        // Without a ZoomView, or before it has a width, the display size is used instead; the
        // height check also tests the width.
        if (parent == null || parent.getWidth() == 0) {
            return getContext().getResources().getDisplayMetrics().heightPixels;
        }
        else {
            return parent.getHeight();
        }
    }

    private double getParentWidth() {
        ZoomView parent = getZoomView();
        if (parent == null || parent.getWidth() == 0) {
            return getContext().getResources().getDisplayMetrics().widthPixels;
        }
        else {
            return parent.getWidth();
        }
    }

    private ZoomView getZoomView() {
        // Assumes the parent's parent is a ZoomView; any other view there makes the cast throw.
        ViewGroup container = (ViewGroup) getParent();
        if (container == null) {
            return null;
        }
        return (ZoomView) container.getParent();
    }

    private RectF makeAdjustedViewRect(
            final double viewLeft, final double viewTop, final double viewWidth, final double viewHeight, double pageAspect) {
        double adjustViewWidth;
        double adjustViewHeight;
        double viewAspect = viewWidth / viewHeight;
        if (pageAspect > viewAspect) {
            adjustViewHeight = (int) (viewWidth / pageAspect);
            adjustViewWidth = viewWidth;
        }
        else {
            adjustViewWidth = (int) (pageAspect * viewHeight);
            adjustViewHeight = viewHeight;
        }
        double centerX = viewLeft + viewWidth / 2;
        double centerY = viewTop + viewHeight / 2;
        return new RectF(
                (float) (centerX - adjustViewWidth / 2),
                (float) (centerY - adjustViewHeight / 2),
                (float) (centerX + adjustViewWidth / 2),
                (float) (centerY + adjustViewHeight / 2)
        );
    }

    private void removeBoxViews() {
        if (boxViews.isEmpty()) {
            return;
        }
        // Without a root layout there is nothing to remove the views from, so they are only
        // forgotten.
        if (rootLayout == null) {
            boxViews.clear();
            return;
        }

        // Each view fades over duration and starts delta later than the previous one;
        // totalDuration counts every box on the page, so 5 boxes give 0.2 + 0.05 * 4 = 0.4.
        final float delta = 0.05f;
        final float duration = 0.2f;
        final float totalDuration = duration + delta * (boxes.size() - 1);

        // Stopping the previous animator keeps two animations from setting alpha on the same
        // views.
        if (animator != null) {
            animator.stopAnimation();
        }

        animator = new AnimatedValue() {
            @Override
            public void onValueUpdated(float value) {
                float start = 0f;
                for (View box : boxViews) {
                    // At value 0.1 the first view is halfway faded (alpha 0.5) and the third,
                    // starting at 0.1, is still at alpha 1.
                    float modValue = (value - start) / duration;
                    float alpha = 1f - MathUtils.clamp(modValue, 0f, 1f);
                    box.setAlpha(alpha);
                    start += delta;
                }
            }

            @Override
            public void onEnd(float endValue) {
                // Views leave rootLayout only when the fade-out ends.
                for (View box : boxViews) {
                    rootLayout.removeView(box);
                }
                boxViews.clear();
            }
        };
        animator.from(0f).to(totalDuration, totalDuration).animate();
    }

    private void showBoxViews(List<ReplicaBox> boxes) {
        // The parameter shadows the boxes field, so here totalDuration counts only the boxes being
        // shown.
        if (boxes.isEmpty()) {
            return;
        }

        // Create views.
        for (ReplicaBox box : boxes) {
            // A box whose URL starts with http gets the URL layout; every other box gets the
            // article layout.
            int id = validUrl(box.getUrl()) ? R.layout.widget_url_box : R.layout.widget_article_box;
            View view = LayoutInflater.from(getContext()).inflate(id, rootLayout, false);
            boxViews.add(view);
            rootLayout.addView(view);
            MagicLayoutParams lp = (MagicLayoutParams) view.getLayoutParams();
            // The box rectangle is positioned relative to this view through MagicLayoutParams, and
            // each view starts fully transparent for the fade-in.
            RectF relRect = box.getRectF(1.0, 1.0);
            lp.setRelativeTo(this, relRect);
            view.setLayoutParams(lp);
            view.setAlpha(0.f);
            view.setVisibility(VISIBLE);
        }

        // Animate them.
        final float delta = 0.05f;
        final float duration = 0.2f;
        final float totalDuration = duration + delta * (boxes.size() - 1);

        if (animator != null) {
            animator.stopAnimation();
        }

        // Fades every view in boxViews, including ones shown earlier. With 3 new boxes the value
        // runs to 0.3; at 0.15 the views' alphas are 0.75, 0.5 and 0.25.
        animator = new AnimatedValue() {
            @Override
            public void onValueUpdated(float value) {
                float start = 0f;
                for (View box : boxViews) {
                    float modValue = (value - start) / duration;
                    float alpha = MathUtils.clamp(modValue, 0f, 1f);
                    box.setAlpha(alpha);
                    start += delta;
                }
            }
        };
        animator.from(0f).to(totalDuration, totalDuration).animate();
    }

    private synchronized void updateViewRect(double viewX, double viewY, double width, double height) {
        // Synchronized on the view, the same monitor as the private loadMedia, so a load never
        // reads a half-written rectangle.
        viewRect.set(
                (float) viewX, (float) viewY,
                (float) (viewX + width), (float) (viewY + height));
        ViewUtils.transformToAncestor(viewRect, replicaLayout, (View) getParent());
    }

    private boolean validUrl(String url) {
        if (url == null) {
            return false;
        }
        // Any non-null string beginning with http is accepted.
        return url.startsWith("http") || url.startsWith("https");
    }

    /**
     * Allows one load at a time. A call arriving during a load overwrites pendingLoadMediaCall, so
     * only the most recent parameters are replayed.
     */
    public class MediaGuard {
        private boolean inLoadMedia = false;
        private Runnable pendingLoadMediaCall = null;

        private MediaGuard() {}

        public synchronized boolean acquire(
                final double viewLeft, final double viewTop, final double viewWidth, final double viewHeight) {
            if (inLoadMedia) {
                pendingLoadMediaCall = () -> loadMedia(viewLeft, viewTop, viewWidth, viewHeight);
                return false;
            }
            inLoadMedia = true;
            return true;
        }

        public synchronized void release() {
            // The pending call is posted to the main thread and runs after the flag is cleared, so
            // its own acquire succeeds unless another load has started first.
            if (pendingLoadMediaCall != null) {
                Dispatch.async.main(pendingLoadMediaCall);
                pendingLoadMediaCall = null;
            }
            inLoadMedia = false;
        }
    }

}
