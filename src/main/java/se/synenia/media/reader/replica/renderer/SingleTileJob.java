/*
 * A render job for exactly one tile: it copies the tile's view-scaled and page rectangles when
 * built, does no work for a zero-size tile, and marks itself completed after running so completion
 * callbacks fire even if doRun throws.
 */
package se.synenia.media.reader.replica.renderer;

import android.graphics.RectF;

import se.synenia.media.reader.replica.ReplicaPageView;

public abstract class SingleTileJob extends TileJob {

    public final RectF viewTileRect = new RectF();
    public final RectF pageTileRect = new RectF();
    public final boolean lowRes;
    public final boolean pageIsVisibleToUser;

    public SingleTileJob(final int pageNr, final TileGrid tileGrid, final Tile tile, final boolean lowRes,
                         final boolean pageIsVisibleToUser) {
        super(pageNr, tile.getIndex(), tile.getIndex(), tileGrid);
        this.lowRes = lowRes;
        this.pageIsVisibleToUser = pageIsVisibleToUser;
        // set copies the values, so later setRect calls on the tile do not change a job that is
        // already queued.
        viewTileRect.set(tile.getRect(ReplicaPageView.RECT_VIEW_SCALED));
        pageTileRect.set(tile.getRect(ReplicaPageView.RECT_PAGE));
    }

    @Override
    public final void run() {
        try {
            // Returning here still passes through the finally block, so an empty tile is reported
            // completed.
            if (viewTileRect.width() == 0 || viewTileRect.height() == 0) return;
            doRun();
        } finally {
            setCompleted();
        }
    }

    public boolean renderLowRes() { //Low-res when requested or when the page isn't visible to the user
        return !pageIsVisibleToUser || lowRes;
    }
}
