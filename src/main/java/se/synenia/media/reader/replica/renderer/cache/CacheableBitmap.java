package se.synenia.media.reader.replica.renderer.cache;

import android.graphics.Bitmap;

/**
 * A bitmap owned by the cache. Its size is taken once, in kilobytes, so the cache sees the same
 * size when the entry leaves as when it came in, even if the bitmap was recycled meanwhile.
 */
public class CacheableBitmap {
    private Bitmap bitmap;
    private final int memorySize;

    public CacheableBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Whole kilobytes, rounded down: a 1000x800 ARGB_8888 bitmap is 3,200,000 bytes, giving
        // 3125.
        this.memorySize = bitmap.getByteCount() / 1024;
    }

    /**
     * Recycles the bitmap; a tile still showing it then draws nothing until it is rendered again.
     */
    public void clear() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        // After clear, getBitmap returns null and hasValidBitmap returns false.
        bitmap = null;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getMemorySize() {
        return memorySize;
    }

    public boolean hasValidBitmap() {
        return bitmap != null && !bitmap.isRecycled();
    }
}
