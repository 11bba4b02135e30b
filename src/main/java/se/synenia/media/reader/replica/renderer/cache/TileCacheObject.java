package se.synenia.media.reader.replica.renderer.cache;

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * A rendered tile bitmap with the page and the area of the page it shows.
 */
public class TileCacheObject {
    private final Bitmap bitmap;
    private final String pageId;
    private final RectF renderArea;

    /**
     * The bitmap and area are stored as given, without copying. A later change to the RectF shows
     * through getRenderArea.
     */
    public TileCacheObject(Bitmap bitmap, String pageId, RectF renderArea) {
        this.bitmap = bitmap;
        this.pageId = pageId;
        this.renderArea = renderArea;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getPageId() {
        return pageId;
    }

    public RectF getRenderArea() {
        return renderArea;
    }
}
