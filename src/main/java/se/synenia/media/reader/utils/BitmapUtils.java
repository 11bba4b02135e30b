/*
 * Loads, measures, resizes and blurs Android bitmaps. The decoding helpers first read only the
 * image bounds with BitmapFactory. They then return Options whose density pair makes a later
 * decode come out smaller. loadDownscaledBitmap chains loadBitmap into scaleBitmap. The pixel work
 * in fastBlur and scaleBitmap copies pixels into an int array, edits that array and builds a new
 * ARGB_8888 bitmap from it. The only shared state is the static options instance, which
 * getImageSize uses under the class lock.
 */
package se.synenia.media.reader.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES10;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapUtils {
    /**
     * Used only by getImageSize; the other methods declare a local options of the same name, so
     * they never touch this instance.
     */
    private static final BitmapFactory.Options options = new BitmapFactory.Options();

    /**
     * Doubles the factor until both scaled sides fit the request, so the result is always a power
     * of two. Example: 4000x3000 into 1000x1000 tries 1 (4000x3000), then 2 (2000x1500), then 4
     * (1000x750), which fits, so it returns 4.
     */
    public static int calculateInSampleSize(int srcWidth, int srcHeight, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        while ((srcWidth/inSampleSize) > reqWidth || (srcHeight/inSampleSize) > reqHeight) {
            inSampleSize <<= 1;
        }

        return inSampleSize;
    }

    /**
     * Sizes the decode so that neither side exceeds the value reported for GL_MAX_TEXTURE_SIZE.
     */
    public static BitmapFactory.Options createGLMaxSizedOptions(String filename) {
        int[] size = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, size, 0);

        // A zero result means the query gave no usable size, so a fixed size is used instead.
        if (size[0] == 0) {
            // Assume 2048.
            size[0] = 2048;
        }
        return createScaledOptions(filename, size[0], size[0]);
    }

    /**
     * The first decode reads only the bounds into outWidth and allocates no pixels; the returned
     * options are meant for a second decodeFile of the same file.
     */
    public static BitmapFactory.Options createScaledOptions(String filename, int targetWidthPx) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        try {
            double widthRatio = (double) targetWidthPx / (double) options.outWidth;
            if (widthRatio < 1.0) {
                // Scaling is expressed as a density pair: decoding from inDensity 1000 to
                // inTargetDensity scales each side by density/1000. Example: a 2000 px wide image
                // with target 500 gives ratio 0.25 and density 250, so it decodes about 500 px
                // wide. An image already narrow enough stays unscaled.
                final int density = (int) (1000 * widthRatio);
                options.inDensity = 1000;
                options.inTargetDensity = density;
                options.inScaled = true;
            }
        } catch (ArithmeticException e) {
            // Fall back to unscaled images.
        }
        // Must be reset, or the caller's decode would again return only bounds and no bitmap.
        options.inJustDecodeBounds = false;
        return options;
    }

    public static BitmapFactory.Options createScaledOptions(String filename, int targetWidthPx, int targetHeightPx) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        try {
            double widthRatio = (double) targetWidthPx / (double) options.outWidth;
            double heightRatio = (double) targetHeightPx / (double) options.outHeight;
            // The smaller ratio makes both sides fit. Example: 4000x2000 into 2048x2048 gives
            // 0.512 and 1.024, so density is 512 and the result is about 2048x1024.
            double minScale = Math.min(widthRatio, heightRatio);
            if (minScale < 1.0) {
                final int density = (int) (1000 * minScale);
                options.inDensity = 1000;
                options.inTargetDensity = density;
                options.inScaled = true;
            }
        } catch (ArithmeticException e) {
            // Fall back to unscaled images.
        }
        options.inJustDecodeBounds = false;
        return options;
    }

    /**
     * Does a fast blur on the given bitmap by smoothing each row and column in both directions.
     *
     * @param sentBitmap The bitmap to be blurred.
     * @param intendedLevel 0 = no blur at all, 1 = fully blurred. non-integer values will give a combination.
     * @return a new blurred bitmap.
     */
    public static Bitmap fastBlur(Bitmap sentBitmap, float intendedLevel) {
        float preciseLevel = MathUtils.clamp(intendedLevel, 0f, 1f);
        // Clamping keeps divider in 0..255. Each pass below is a running average in which the
        // carried value moves toward the current pixel by divider/256 of their difference. Level 0
        // gives divider 255, so each pixel is almost copied. Level 0.5 gives 255 - 127 = 128,
        // about half. Level 1 gives 0, so the carried value never moves.
        int divider = 255 - (int) (preciseLevel * 255f);

        Bitmap bitmap = sentBitmap;

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        // The pixels are copied into this array, so the input bitmap is only read and the result
        // is a new bitmap.
        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);

        // Four passes run: left to right, right to left, top to bottom, then bottom to top.
        // Running both ways along each axis spreads the smear in both directions instead of
        // trailing one way.
        for (int y = 0, yi = 0; y < h; y++) {
            // Each row's carried channels start at that row's first pixel, so nothing leaks in
            // from the previous row.
            int a = (pix[yi] >> 24) & 0xff;
            int r = (pix[yi] >> 16) & 0xff;
            int g = (pix[yi] >> 8) & 0xff;
            int b = pix[yi] & 0xff;

            for (int x = 0; x < w; x++) {
                int current = pix[yi + x];
                a += (((current >> 24) & 0xff) - a) * divider >> 8;
                r += (((current >> 16) & 0xff) - r) * divider >> 8;
                g += (((current >> 8) & 0xff) - g) * divider >> 8;
                b += ((current & 0xff) - b) * divider >> 8;
                pix[yi + x] = (a << 24) | (r << 16) | (g << 8) | b;
            }

            yi += w;
        }

        for (int y = 0, yi = 0; y < h; y++) {
            int yEnd = yi + w;
            // Starts from the row's last pixel, as left by the first pass.
            int a = (pix[yEnd - 1] >> 24) & 0xff;
            int r = (pix[yEnd - 1] >> 16) & 0xff;
            int g = (pix[yEnd - 1] >> 8) & 0xff;
            int b = pix[yEnd - 1] & 0xff;

            for (int x = w - 1; x >= 0; x--) {
                int current = pix[yi + x];
                a += (((current >> 24) & 0xff) - a) * divider >> 8;
                r += (((current >> 16) & 0xff) - r) * divider >> 8;
                g += (((current >> 8) & 0xff) - g) * divider >> 8;
                b += ((current & 0xff) - b) * divider >> 8;
                pix[yi + x] = (a << 24) | (r << 16) | (g << 8) | b;
            }

            yi += w;
        }

        // Column passes step through the array by w, at index x + y*w.
        for (int x = 0; x < w; x++) {
            int a = (pix[x] >> 24) & 0xff;
            int r = (pix[x] >> 16) & 0xff;
            int g = (pix[x] >> 8) & 0xff;
            int b = pix[x] & 0xff;

            for (int y = 0, offset = 0; y < h; y++) {
                int current = pix[x + offset];
                a += (((current >> 24) & 0xff) - a) * divider >> 8;
                r += (((current >> 16) & 0xff) - r) * divider >> 8;
                g += (((current >> 8) & 0xff) - g) * divider >> 8;
                b += ((current & 0xff) - b) * divider >> 8;
                pix[x + offset] = (a << 24) | (r << 16) | (g << 8) | b;
                offset += w;
            }
        }

        for (int x = 0; x < w; x++) {
            int yEnd = (h - 1) * w;
            int a = (pix[x + yEnd] >> 24) & 0xff;
            int r = (pix[x + yEnd] >> 16) & 0xff;
            int g = (pix[x + yEnd] >> 8) & 0xff;
            int b = pix[x + yEnd] & 0xff;

            // Here y is already the row offset: it starts at the last row and steps down by w to
            // 0.
            for (int y = w * (h - 1); y >= 0; y -= w) {
                int current = pix[x + y];
                a += (((current >> 24) & 0xff) - a) * divider >> 8;
                r += (((current >> 16) & 0xff) - r) * divider >> 8;
                g += (((current >> 8) & 0xff) - g) * divider >> 8;
                b += ((current & 0xff) - b) * divider >> 8;
                pix[x + y] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }

        return Bitmap.createBitmap(pix, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * The stream is closed and the connection dropped in nested finally blocks, even when decoding
     * fails. Any IOException is logged and gives null.
     */
    public static Bitmap getBitmapFromURL(String myImgUrl) {
        try {
            URL url = new URL(myImgUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                try {
                    return BitmapFactory.decodeStream(input);
                } finally {
                    input.close();
                }
            } finally {
                connection.disconnect();
            }

        } catch (IOException e) {
            e.printStackTrace();
            Log.e("Exception", e.getMessage());
            return null;
        }
    }

    /**
     * outWidth and outHeight are read right after the bounds-only decode, before another caller
     * can overwrite them.
     */
    public static synchronized void getImageSize(String filename, ViewUtils.Size result) {
        // Reuses the shared options instance, hence synchronized.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        result.set(options.outWidth, options.outHeight);
    }

    /**
     * Retries the decode after an OutOfMemoryError with inSampleSize 2, 3 and so on, for at most
     * 15 attempts. A null result, as from an unreadable file, also moves on to the next size, so
     * such a file uses all 15 attempts and returns null.
     */
    public static Bitmap loadBitmap(String url) {
        Bitmap result = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (result == null && options.inSampleSize < 16) {
            try {
                result = BitmapFactory.decodeFile(url, options);
            } catch (OutOfMemoryError e) {
                Log.w("BitmapUtils", e.getMessage(), e);
            }
            options.inSampleSize++;
        }
        return result;
    }

    /**
     * Scales only when the image is wider than targetWidthPx, keeping its aspect ratio. loadBitmap
     * may return null, which is returned as is.
     */
    public static Bitmap loadDownscaledBitmap(String filename, int targetWidthPx) {
        Bitmap streamBitmap = loadBitmap(filename);
        if (streamBitmap == null) {
            return null;
        }
        double widthRatio = (double) targetWidthPx / (double) streamBitmap.getWidth();
        if (widthRatio < 1.0) {
            // The height follows the aspect ratio. Example: 3000x2000 with target 1500 gives ratio
            // 1.5, so scaleBitmap averages it down to 1500x1000.
            double streamRatio = (double) streamBitmap.getWidth() / (double) streamBitmap.getHeight();
            return scaleBitmap(streamBitmap, targetWidthPx, (int) ((double) targetWidthPx / streamRatio));
        } else {
            return streamBitmap;
        }
    }


    /**
     * Scales the bitmap by averaging the source pixels covered by each destination pixel.
     */
    public static Bitmap scaleBitmap(Bitmap origin, int destWidth, int destHeight) {

        int sourceWidth = origin.getWidth();
        int sourceHeight = origin.getHeight();
        int[] originArray = new int[sourceWidth * sourceHeight];

        /** Copy original pixels to array */
        origin.getPixels(originArray, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);

        // Source step per destination pixel in 16.16 fixed point.
        int ratioX = (sourceWidth << 16) / destWidth;
        int ratioY = (sourceHeight << 16) / destHeight;

        int[] destPixels = new int[destWidth * destHeight];

        // srcY and srcX carry the fixed-point source position. Each destination pixel covers
        // source pixels from the integer part of the previous position up to, but not including,
        // that of the next one. Example: 1000 to 300 wide gives ratioX 218453, so pixels cover
        // columns 0..2, 3..5, 6..8, 9..12 and so on, 3 or 4 source columns each.
        for (int y = 0, srcY = 0; y < destHeight; y++) {

            int destRow = y * destWidth;
            int startSrcY = srcY >> 16;
            srcY += ratioY;
            int endSrcY = srcY >> 16;

            for (int x = 0, srcX = 0; x < destWidth; x++) {
                int startSrcX = srcX >> 16;
                srcX += ratioX;
                int endSrcX = srcX >> 16;

                int r = 0, g = 0, b = 0;

                for (int sy = startSrcY; sy < endSrcY; sy++) {
                    int rowOffset = sy * sourceWidth;
                    for (int sx = startSrcX; sx < endSrcX; sx++) {
                        int pixel = originArray[rowOffset + sx];
                        r += (pixel >> 16) & 0xff;
                        g += (pixel >> 8) & 0xff;
                        b += pixel & 0xff;
                    }
                }

                // Averages over the rectangle just summed; source alpha is never read, so every
                // result pixel is fully opaque.
                int count = (endSrcX - startSrcX) * (endSrcY - startSrcY);
                destPixels[destRow + x] = 0xff000000 | ((r / count) << 16)
                        | ((g / count) << 8) | (b / count);
            }
        }

        return Bitmap.createBitmap(destPixels, destWidth, destHeight, Bitmap.Config.ARGB_8888);

    }

    /**
     * Fits the bitmap inside a box, keeping its aspect ratio. The box width is the screen's short
     * side and its height is the long side divided by divisor, whatever the current orientation.
     */
    public static Bitmap scaleBitmapToScreenSize(Context context, Bitmap loadedBitmap, int divisor) {
        Bitmap scaledToScreen = null;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (loadedBitmap != null) {
            int newHeight = Math.max(metrics.heightPixels, metrics.widthPixels);
            int newWidth = Math.min(metrics.heightPixels, metrics.widthPixels);
            newHeight = newHeight / divisor;
            if (newHeight > 0 && newWidth > 0) {
                float ratioBitmap = (float) loadedBitmap.getWidth() / (float) loadedBitmap.getHeight();
                float ratioMax = (float) newWidth / (float) newHeight;
                int finalWidth = newWidth;
                int finalHeight = newHeight;
                // When the box is relatively wider than the bitmap, height limits the fit;
                // otherwise width does. Example: a 1080x1920 screen with divisor 2 gives a
                // 1080x960 box, and a 2000x1000 bitmap has ratio 2, above 1.125, so it becomes
                // 1080x540.
                if (ratioMax > ratioBitmap) {
                    finalWidth = (int) ((float) newHeight * ratioBitmap);
                } else {
                    finalHeight = (int) ((float) newWidth / ratioBitmap);
                }
                scaledToScreen = Bitmap.createScaledBitmap(loadedBitmap, finalWidth, finalHeight, true);
            }
        }
        // A null input, or a box that divides down to zero height, returns the input unchanged.
        if (scaledToScreen == null) {
            return loadedBitmap;
        }
        return scaledToScreen;
    }
}
