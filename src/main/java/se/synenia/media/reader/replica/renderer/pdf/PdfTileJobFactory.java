package se.synenia.media.reader.replica.renderer.pdf;

import android.annotation.SuppressLint;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import se.synenia.media.reader.replica.ReplicaPageView;
import se.synenia.media.reader.replica.renderer.Tile;
import se.synenia.media.reader.replica.renderer.TileGrid;
import se.synenia.media.reader.replica.renderer.TileJob;
import se.synenia.media.reader.replica.renderer.TileJobFactory;

/**
 * Builds PDF tile jobs for one page file (a one-page PDF), sharing one opened page across all
 * jobs until close().
 */
@SuppressLint("NewApi")
public class PdfTileJobFactory extends TileJobFactory {
    private final PdfRenderer renderer;
    private final PdfRenderPage pdfPage;
    /**
     * Identifies the page in the render cache.
     */
    private final String pageId;

    public PdfTileJobFactory(int pageNr, TileGrid tileGrid, boolean pageIsVisibleToUser, double screenWidth,
                             double screenHeight, File mediaItem) throws IOException {
        super(pageNr, tileGrid, pageIsVisibleToUser, screenWidth, screenHeight);
        // The canonical path is used, so two paths to the same file share cache entries.
        pageId = mediaItem.getCanonicalPath();
        // The file is opened read-only. An IOException when it cannot be opened reaches the
        // caller.
        ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(mediaItem,
                ParcelFileDescriptor.MODE_READ_ONLY);
        // All factories share this lock, so opening and closing renderers never overlap with one
        // another.
        synchronized (PdfRenderPage.lock) {
            // The renderer owns the descriptor from here and closes it with itself.
            renderer = new PdfRenderer(fileDescriptor);
            pdfPage = new PdfRenderPage(renderer.openPage(0));
        }
    }

    @Override
    public void close() {
        // The page is closed before its renderer, since PdfRenderer will not close while a page is
        // still open.
        pdfPage.close();
        synchronized (PdfRenderPage.lock) {
            renderer.close();
        }
    }

    @Override
    public TileJob createTileJob(Tile tile, boolean lowRes) {
        // Every job gets the same page, so no job may use it after close().
        return new PdfTileJob(pageNr, tileGrid, tile, pdfPage, lowRes, pageIsVisibleToUser, pageId);
    }

    @Override
    public int getPageHeight() {
        return pdfPage.getHeight();
    }

    @Override
    public int getPageWidth() {
        return pdfPage.getWidth();
    }

    /**
     * A full render is as large as the tile on the view, as PdfTileJob makes it.
     */
    @Override
    public int getTargetBitmapHeight(Tile tile) {
        // The size is truncated to whole pixels: a tile 255.8 pixels tall on screen gives 255.
        return (int) tile.getRect(ReplicaPageView.RECT_VIEW_SCALED).height();
    }

    @Override
    public int getTargetBitmapWidth(Tile tile) {
        return (int) tile.getRect(ReplicaPageView.RECT_VIEW_SCALED).width();
    }
}
