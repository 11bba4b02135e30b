/*
 * Wraps a PdfRenderer page so that size queries, rendering and closing all run while holding one
 * static lock, and refuses to render once the page has been closed.
 */
package se.synenia.media.reader.replica.renderer.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

public class PdfRenderPage {

    /**
     * Shared by every instance, so calls on any wrapped page are serialized against calls on every
     * other wrapped page.
     */
    public static final Object lock = new Object();

    private PdfRenderer.Page pdfPage;
    private boolean isOpen = true;

    public PdfRenderPage(PdfRenderer.Page pdfPage) {
        this.pdfPage = pdfPage;
    }

    public void close() {
        if (isOpen) {
            synchronized (lock) {
                pdfPage.close();
                isOpen = false;
            }
        }
    }

    public int getHeight() {
        synchronized (lock) {
            return pdfPage.getHeight();
        }
    }

    public int getWidth() {
        synchronized (lock) {
            return pdfPage.getWidth();
        }
    }

    public boolean render(final Bitmap bitmap, final Rect rect, final Matrix matrix, final int lowRes) {
        synchronized (lock) {
            if (isOpen) {
                pdfPage.render(bitmap, rect, matrix, lowRes);
                return true;
            } else {
                // A closed page is reported with false instead of being rendered; PdfTileJob then
                // leaves the tile without a new bitmap.
                return false;
            }
        }
    }
}
