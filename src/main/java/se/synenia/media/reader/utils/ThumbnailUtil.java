/*
 * Creates JPEG thumbnails from image or PDF media files and loads stored files back as bitmaps.
 * generateThumbnailForMedia chooses the decoder from the media type StorageUtils detects. PDFs go
 * through PdfUtils only on API level N (24) and later, and other files go through BitmapUtils.
 * Both paths downscale to the requested width and write a quality-85 JPEG to thumbnailFile.
 * loadThumbnail applies the same type and API check when decoding a path.
 */
package se.synenia.media.reader.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import se.synenia.media.reader.model.MediaType;

public class ThumbnailUtil {

    private static final String TAG = ThumbnailUtil.class.getSimpleName();

    /**
     * Simple bitmap handling. Downsample and save to disk as jpeg.
     *
     * @return Absolute path of generated thumbnail. Can be used directly with
     * BitmapFactory.decodeFile(...)
     */
    private static String createBitmapThumbnailFromBitmapMedia(File mediaFile,
                                                        File thumbnailFile, int thumbnailWidth) throws Exception {
        // A null result from the downscaler is turned into an exception, so no path is returned
        // for an image that could not be decoded.
        Bitmap bitmap = BitmapUtils.loadDownscaledBitmap(
                mediaFile.getAbsolutePath(),
                thumbnailWidth
        );
        if (bitmap == null) {
            throw new Exception("Failed to downscale bitmap");
        }

        try {
            FileOutputStream out = new FileOutputStream(thumbnailFile);

            // JPEG at quality 85, the same setting the PDF path uses.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.flush();
            out.close();

        } catch (IOException e) {
            Log.w(TAG, Log.getStackTraceString(e));
        }
        // The bitmap is recycled after compressing and must not be used afterwards.
        bitmap.recycle();
        return thumbnailFile.getAbsolutePath();
    }

    private static String createBitmapThumbnailFromPdfMedia(File mediaFile,
                                                     File thumbnailFile, int thumbnailWidth) throws Exception {
        // Renders the PDF, downscaled to thumbnailWidth, into a bitmap; null is turned into an
        // exception below.
        Bitmap bitmap = PdfUtils.loadDownscaledBitmap(mediaFile, thumbnailWidth);
        if (bitmap == null) {
            throw new Exception("Failed to downscale pdf");
        }

        try {
            FileOutputStream out = new FileOutputStream(thumbnailFile);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.flush();
            out.close();
            bitmap.recycle();

        } catch (IOException e) {
            // On a write failure the partial thumbnail is deleted before the error is rethrown.
            StorageUtils.deleteFile(thumbnailFile);
            throw e;
        }
        return thumbnailFile.getAbsolutePath();
    }

    /**
     * Generate new thumbnail image from pdf/image found in provided mediaFile.
     *
     * Downsamples to thumbnailWidth. Saves to thumbnailFile.
     *
     * @return Absolute path of generated thumbnail. Can be used directly with
     * BitmapFactory.decodeFile(...)
     */
    public static String generateThumbnailForMedia(File mediaFile,
                                                   File thumbnailFile, int thumbnailWidth) throws Exception {

        // A PDF on a device below API 24 skips both returns and reaches the exception at the end.
        if (StorageUtils.getActualMediaType(mediaFile) == MediaType.PDF) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return createBitmapThumbnailFromPdfMedia(mediaFile, thumbnailFile, thumbnailWidth);
            }
        } else {
            return createBitmapThumbnailFromBitmapMedia(mediaFile, thumbnailFile, thumbnailWidth);
        }
        // Reached only for PDF media on API levels below N.
        throw new Exception("Failed to generate thumbnail from media");
    }

    /**
     * Returns null for a PDF below API 24 or when PdfUtils cannot read it; options are applied
     * only to non-PDF files.
     */
    public static Bitmap loadThumbnail(String absoluteFilePath,
                                       BitmapFactory.Options options) {

        if (StorageUtils.getActualMediaType(absoluteFilePath) == MediaType.PDF) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    return PdfUtils.decodeFile(absoluteFilePath);
                } catch (IOException e) {
                    Log.e(TAG, "Could not load thumbnail", e);
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return BitmapFactory.decodeFile(absoluteFilePath, options);
        }
    }
}
