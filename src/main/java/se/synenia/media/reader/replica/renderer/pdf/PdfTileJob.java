/*
 * Renders one tile of a PDF page into a new white bitmap and hands it to the tile grid, reusing a
 * cached bitmap for low-resolution tiles when the render cache already holds one. The bitmap is
 * sized from the page-space tile rectangle in low-res mode and from the view-space rectangle
 * otherwise. A matrix maps the page rectangle onto that bitmap before PdfRenderPage draws into it.
 */
package se.synenia.media.reader.replica.renderer.pdf;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;

import se.synenia.media.reader.replica.renderer.SingleTileJob;
import se.synenia.media.reader.replica.renderer.Tile;
import se.synenia.media.reader.replica.renderer.TileGrid;
import se.synenia.media.reader.replica.renderer.cache.RenderCache;
import se.synenia.media.reader.replica.renderer.cache.TileCacheObject;
import se.synenia.media.reader.utils.DebugUtil;

public class PdfTileJob extends SingleTileJob {
    private final PdfRenderPage pdfPage;
    private final RenderCache cache = RenderCache.instance;
    private final String pageId;

    public PdfTileJob(int index, TileGrid tileGrid, Tile firstTile, PdfRenderPage pdfPage, boolean onlyFirstTile,
                      boolean renderLowRes, String pageId) {
        super(index, tileGrid, firstTile, onlyFirstTile, renderLowRes);
        this.pdfPage = pdfPage;
        this.pageId = pageId;
    }

    @SuppressLint("NewApi")
    @Override
    public void doRun() {
        RectF bitmapRect = new RectF();
        if (renderLowRes()) {
            bitmapRect.set(0, 0, pageTileRect.width(), pageTileRect.height());
        } else {
            bitmapRect.set(0, 0, viewTileRect.width(), viewTileRect.height());
        }
        int w = (int) bitmapRect.width();
        int h = (int) bitmapRect.height();

        Bitmap bitmap = null;
        if (lowRes) {
            // The cache key is the page id plus a RectF whose left and top are the tile's page
            // origin but whose right and bottom hold the bitmap width and height; the add below
            // builds the key the same way, so both must change together.
            bitmap = cache.find(pageId, new RectF(pageTileRect.left, pageTileRect.top, bitmapRect.width(),
                    bitmapRect.height()));
        }

        if (bitmap != null) {
            tileGrid.getTile(firstTileIndex).setBitmap(bitmap, lowRes);
        } else {
            Bitmap canvas = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // PdfRenderer draws onto the existing pixels, so filling with white first makes
            // unpainted areas white rather than transparent.
            canvas.eraseColor(Color.WHITE);

            Matrix matrix = new Matrix();
            // CENTER keeps the aspect ratio; for example, a 256x256 page rectangle mapped into a
            // 512x512 bitmap is scaled by 2 in both directions.
            matrix.setRectToRect(pageTileRect, bitmapRect, Matrix.ScaleToFit.CENTER);

            Rect rect = new Rect(0, 0, w, h);
            boolean cached = false;
            // When render returns false the page was already closed, so nothing is cached or set
            // on the tile.
            if (pdfPage.render(canvas, rect, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)) {
                new DebugUtil().tintReplicaTile(canvas, renderLowRes());
                if (lowRes) {
                    cache.add(new TileCacheObject(canvas, pageId, new RectF(pageTileRect.left, pageTileRect.top,
                            bitmapRect.width(), bitmapRect.height())));
                    cached = true;
                }
                // The third argument is true only when the bitmap was not put into the cache.
                tileGrid.getTile(firstTileIndex).setBitmap(canvas, lowRes, !cached);
            }
        }
    }
}
