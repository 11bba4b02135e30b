/*
 * A Drawable that stretches a wrapped bitmap over its bounds with bitmap filtering on. Its
 * intrinsic size is the bitmap's size. Once releaseBitmap drops the reference, drawing does
 * nothing, the intrinsic size becomes 0 and isReleased returns true. The static factory passes
 * Bitmap::recycle as the recycle method.
 */
package se.synenia.media.reader.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class CustomBitmapDrawable extends Drawable {
    private Bitmap bitmap;
    private final RecycleMethod recycleMethod;
    private final Paint paint;

    public interface RecycleMethod {
        void recycle(Bitmap bitmap);
    }

    public CustomBitmapDrawable(Bitmap bitmap, RecycleMethod recycleMethod) {
        this.paint = new Paint();
        this.bitmap = bitmap;
        this.recycleMethod = recycleMethod;
        paint.setFilterBitmap(true);
    }

    /**
     * Returns null for a null bitmap instead of an empty drawable, so callers must check the
     * result.
     */
    public static CustomBitmapDrawable create(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        return new CustomBitmapDrawable(bitmap, Bitmap::recycle);
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }

        Rect area = getBounds();
        // A null source rect takes the whole bitmap and scales it to fill the bounds, whatever the
        // aspect ratio.
        canvas.drawBitmap(bitmap, null, area, paint);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public int getIntrinsicHeight() {
        if (bitmap == null) {
            return 0;
        }
        return bitmap.getHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        if (bitmap == null) {
            return 0;
        }
        return bitmap.getWidth();
    }

    @Override
    public int getOpacity() {
        // Only the paint alpha is checked: 255 gives OPAQUE and, for example, setAlpha(200) gives
        // TRANSLUCENT. Transparent pixels in the bitmap are not examined.
        return paint.getAlpha() == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }

    public boolean isReleased() {
        return bitmap == null;
    }

    /**
     * Only the reference is cleared; the bitmap itself is not recycled here.
     */
    public void releaseBitmap() {
        bitmap = null;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }
}
