/*
 * Splits a page into a columns-by-rows grid of tiles and keeps each tile's rectangles in step with
 * whole-page rectangles. setRect divides a page rectangle evenly and writes each piece into the
 * same slot of every tile, tiles report newly received bitmaps through incValidTiles, and
 * invalidate asks the owning page view for a redraw after a delay. The tile array is public and
 * job factories walk it directly.
 */
package se.synenia.media.reader.replica.renderer;

import android.graphics.RectF;

import se.synenia.media.reader.replica.ReplicaPageView;

public class TileGrid {

    private final int gridColumns;
    private final int gridRows;
    public final Tile[] tiles;
    private final RectF[] fullPageRects;
    private ReplicaPageView replicaPageView;
    /**
     * Counts bitmap assignments to tiles that had none; recycleBitmaps sets it back to zero.
     */
    private int validTiles = 0;

    public TileGrid(
            final ReplicaPageView replicaPageView,
            final int columns, final int rows,
            final int numberOfRectsPerTile) {
        this.replicaPageView = replicaPageView;
        gridColumns = columns;
        gridRows = rows;

        tiles = new Tile[gridColumns * gridRows];

        fullPageRects = new RectF[numberOfRectsPerTile];
        // Tiles are built before the page rectangles are filled, which works because Tile only
        // reads getRectCount, already fixed by the array length.
        for (int t = 0; t < tiles.length; ++t) tiles[t] = new Tile(this, t);
        for (int r = 0; r < fullPageRects.length; ++r) fullPageRects[r] = new RectF();
    }

    public boolean areAllTilesValid() {
        return validTiles >= (gridColumns * gridRows);
    }

    public int getColumnCount() {
        return gridColumns;
    }

    public int getRectCount() {
        return fullPageRects.length;
    }

    public int getRowCount() {
        return gridRows;
    }

    public Tile getTile(final int nr) {
        return tiles[nr];
    }

    public int getTileCount() {
        return gridColumns * gridRows;
    }

    public void incValidTiles() {
        ++validTiles;
    }

    public void invalidate() {
        // Removing the pending callback first merges bursts: tiles finishing within 500 ms of each
        // other cause one redraw, 500 ms after the last.
        replicaPageView.handler.removeCallbacks(replicaPageView.invalidateJob);
        replicaPageView.handler.postDelayed(replicaPageView.invalidateJob, 500);
    }

    public synchronized void recycleBitmaps() {
        for (final Tile tile : tiles) tile.setBitmap(null /*recycling on by default*/, true);
        // setBitmap increments the count for tiles that had no bitmap, so the reset must come
        // after the loop.
        validTiles = 0;
    }

    public void setRect(final int tileRectNr, final double l, final double t, final double r,
        final double b) {
        if (tileRectNr < 0 || tileRectNr >= fullPageRects.length) throw new IndexOutOfBoundsException();

        fullPageRects[tileRectNr].set((float)l, (float)t, (float)r, (float)b);

        // For l = 0, r = 300 and 3 columns each tile is 100 wide, so tile 4 of a 3 by 2 grid spans
        // 100 to 200 across, in the second row.
        final float w = (float)(r - l) / gridColumns;
        final float h = (float)(b - t) / gridRows;
        int tileNr = 0;
        for (int row = 0; row < gridRows; ++row) {
            final float ttop = (float)t + h * row;
            final float tbot = (float)t + h * (row + 1);
            for (int col = 0; col < gridColumns; ++col, ++tileNr) {
                final float tlft = (float)l + w * col;
                final float trht = (float)l + w * (col + 1);
                tiles[tileNr].setRect(tileRectNr, tlft, ttop, trht, tbot);
            }
        }
    }

    public void setRect(final int tileRectNr, final RectF r) {
        setRect(tileRectNr, r.left, r.top, r.right, r.bottom);
    }
}
