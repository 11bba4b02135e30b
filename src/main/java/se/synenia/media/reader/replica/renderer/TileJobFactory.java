/*
 * Decides which tiles of one page need rendering and builds the jobs for them. createJobs lays out
 * every rectangle slot of the grid from the page's on-screen rectangle and sizes, then gives
 * on-screen tiles of a visible page a full-resolution job when their bitmap is missing or off
 * size, and other tiles a low-resolution job unless they already hold one. Subclasses supply the
 * page size, target bitmap sizes and the jobs, and may add a closing job through
 * onDoneGeneratingJobs. update changes the visibility and screen size that the next createJobs
 * call uses.
 */
package se.synenia.media.reader.replica.renderer;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.synenia.media.reader.replica.ReplicaPageView;

public abstract class TileJobFactory {

    private static final String TAG = "TileJobFactory";
    public final int pageNr;
    public final TileGrid tileGrid;
    public boolean pageIsVisibleToUser;
    public double screenWidth;
    public double screenHeight;

    public TileJobFactory(final int pageNr, final TileGrid tileGrid, final boolean pageIsVisibleToUser,
                          final double screenWidth, final double screenHeight) {
        this.pageNr = pageNr;
        this.tileGrid = tileGrid;
        this.pageIsVisibleToUser = pageIsVisibleToUser;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    public abstract void close();

    public List<TileJob> createJobs(final RectF pageOnViewRect, final int pageWidth, final int pageHeight) {
        final List<TileJob> jobs = new ArrayList<>();

        // Holding the grid's lock keeps recycleBitmaps, which locks the same grid, from running
        // while rectangles are rewritten and tiles inspected.
        synchronized (tileGrid) {
            tileGrid.setRect(ReplicaPageView.RECT_ON_SCREEN, pageOnViewRect);
            tileGrid.setRect(ReplicaPageView.RECT_VIEW_SCALED, 0, 0, pageOnViewRect.width(),
                pageOnViewRect.height());
            tileGrid.setRect(ReplicaPageView.RECT_VIEW, 0, 0, pageWidth, pageHeight);
            tileGrid.setRect(ReplicaPageView.RECT_PAGE, 0, 0, getPageWidth(), getPageHeight());

            onBeginGeneratingJobs();
            for (final Tile tile : tileGrid.tiles) {
                final boolean onScreen = tile.onScreen(screenWidth, screenHeight);
                // On a visible page, off-screen tiles that already hold any bitmap are left as
                // they are.
                if (!onScreen && tile.hasBitmap() && pageIsVisibleToUser) continue;

                TileJob job = null;
                try {
                    if (onScreen && pageIsVisibleToUser) {
                        if (needsUpdate(tile)) job = createTileJob(tile, false);
                    } else if (!tile.hasBitmap() || !tile.isLowRes()) {
                        job = createTileJob(tile, true);
                    }
                    if (job != null) jobs.add(job);
                } catch (final IOException e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }
            final TileJob doneJob = onDoneGeneratingJobs();
            if (doneJob != null) jobs.add(doneJob);
            sortJobs(jobs);
        }
        return jobs;
    }

    public abstract TileJob createTileJob(Tile tile, boolean lowRes) throws IOException;

    public abstract int getPageHeight();

    public abstract int getPageWidth();

    public abstract int getTargetBitmapHeight(Tile tile);

    public abstract int getTargetBitmapWidth(Tile tile);

    public boolean needsUpdate(final Tile tile) {
        final Bitmap bm = tile.getBitmap();
        if (bm == null) return true;

        final int targetW = getTargetBitmapWidth(tile);
        final int targetH = getTargetBitmapHeight(tile);

        // Sizes within 10 pixels of the target pass: a 512 by 512 bitmap for a 520 by 505 target
        // needs no update, but one for a 525-wide target does.
        return Math.abs(tile.getBitmapWidth() - targetW) > 10 || Math.abs(tile.getBitmapHeight() - targetH) > 10;
    }

    public void onBeginGeneratingJobs() {
    }

    public TileJob onDoneGeneratingJobs() {
        return null;
    }

    public void sortJobs(final List<TileJob> jobs) {
        // Low-resolution single-tile jobs come first, then order is by first tile index, so full
        // tile 0, low tile 5 and low tile 2 sort to low 2, low 5, full 0; any other job is ordered
        // by index alone.
        Collections.sort(jobs, (job1, job2) -> {
            if (job1 instanceof SingleTileJob && job2 instanceof SingleTileJob) {
                //If both are single jobs, low res jobs go first
                if (((SingleTileJob) job1).lowRes != ((SingleTileJob) job2).lowRes) {
                    return ((SingleTileJob) job1).lowRes ? -1 : 1;
                }
            }
            return job1.firstTileIndex - job2.firstTileIndex;
        });
    }

    public void update(final boolean pageIsVisibleToUser, final double screenWidth, final double screenHeight) {
        this.pageIsVisibleToUser = pageIsVisibleToUser;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }
}
