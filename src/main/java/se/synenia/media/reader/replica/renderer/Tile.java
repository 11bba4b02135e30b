/*
 * One cell of a TileGrid, holding the bitmap rendered for its area plus one rectangle per grid
 * slot that places this area in different coordinate spaces. The grid fills the rectangles through
 * setRect; render jobs hand in bitmaps through setBitmap, which recycles the previous bitmap when
 * allowed, bumps the grid's valid-tile count when the tile had none and schedules a redraw. draw
 * and setBitmap lock the tile, so a bitmap is not swapped while it is being drawn.
 */
package se.synenia.media.reader.replica.renderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class Tile {

    private final TileGrid tileGrid;
    private final int index;
    private Bitmap bitmap = null;
    private boolean lowRes = true;
    /**
     * Whether the current bitmap is recycled when it is replaced; set per bitmap by setBitmap.
     */
    private boolean recycle = true;
    private final RectF[] rects;
    private final Rect bitmapRect = new Rect();
    private final Rect canvasRect = new Rect();

    public Tile(final TileGrid tileGrid, final int nr) {
        this.tileGrid = tileGrid;
        this.index = nr;
        rects = new RectF[tileGrid.getRectCount()];
        for (int r = 0; r < rects.length; ++r) rects[r] = new RectF();
    }

    public synchronized void draw(final Canvas canvas, final Paint debugBorderPaint) {
        // A recycled bitmap cannot be drawn, so the tile is skipped until a new one arrives.
        if (bitmap == null || bitmap.isRecycled()) return;

        bitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The whole bitmap is scaled into slot 2, rounded to whole pixels.
        canvasRect.set(
                Math.round(rects[2].left),
                Math.round(rects[2].top),
                Math.round(rects[2].right),
                Math.round(rects[2].bottom));

        canvas.drawBitmap(bitmap, bitmapRect, canvasRect, debugBorderPaint);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getBitmapHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    public int getBitmapWidth() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    public int getColumn() {
        // Tiles are numbered row by row, so with 4 columns index 6 is column 2 and getRow gives
        // row 1.
        return index % tileGrid.getColumnCount();
    }

    public int getIndex() {
        return index;
    }

    public RectF getRect(final int which) {
        return rects[which];
    }

    public int getRow() {
        return index / tileGrid.getColumnCount();
    }

    public boolean hasBitmap() {
        return bitmap != null;
    }

    public boolean isLowRes() {
        return lowRes;
    }

    public boolean onScreen(final double screenW, final double screenH) {
        // Slot 0 is tested against the screen; a tile whose edge lies exactly at 0 counts as on
        // screen, one starting exactly at screenW or screenH does not.
        final RectF onPage = rects[0];
        return onPage.right >= 0 && onPage.left < screenW &&
                onPage.bottom >= 0 && onPage.top < screenH;
    }

    public void setBitmap(final Bitmap bitmap, final boolean isLowRes) {
        setBitmap(bitmap, isLowRes, true); //Recycling on by default
    }

    public synchronized void setBitmap(final Bitmap bitmap, final boolean isLowRes, final boolean recycle) {
        // The old bitmap is recycled only if its own setBitmap call allowed it; the valid count
        // rises only when the tile had no bitmap before.
        if (this.bitmap != null) {
            if (this.recycle && !this.bitmap.isRecycled()) {
                this.bitmap.recycle();
            }
            this.bitmap = null;
        } else tileGrid.incValidTiles();

        this.bitmap = bitmap;
        this.lowRes = isLowRes;
        this.recycle = recycle;
        tileGrid.invalidate();
    }

    public void setRect(final int which, final float l, final float t, final float r, final float b) {
        rects[which].set(l, t, r, b);
    }

    @Override
    public String toString() {
        return "Tile[" + index + "] (" + getColumn() + ", " + getRow() + ") bitmap " +
                (bitmap == null ? "NULL" : bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
