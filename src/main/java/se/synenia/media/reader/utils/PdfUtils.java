package se.synenia.media.reader.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

public class PdfUtils {

    /**
     * Takes a pdf file and renders a bitmap from it
     * @param filename the filepath of our document
     * @return the created bitmap
     * @throws IOException is thrown in-case the file is corrupt or unable to read from
     */
    public static Bitmap decodeFile(String filename) throws IOException {
        File file = new File(filename);
        ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_READ_ONLY);

        Bitmap bmp;
        try {
            PdfRenderer renderer = new PdfRenderer(parcelFileDescriptor);
            PdfRenderer.Page page = renderer.openPage(0);
            bmp = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
            bmp.eraseColor(Color.WHITE);
            page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
            renderer.close();
        } catch (IOException e) {
            // Delete the file if it cannot be rendered
            StorageUtils.deleteFile(new File(filename));
            throw e;
        }
        return bmp;
    }

    private
    static Bitmap generateEmptyThumbnailBitmap(int requiredWidth, int width, int height) {
        final double widthToHeightPageRatioAsDouble = (double) width / (double) height;

        int requiredHeight = (int) (requiredWidth / widthToHeightPageRatioAsDouble);
        Bitmap bmp = Bitmap.createBitmap(requiredWidth, requiredHeight, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);

        return bmp;
    }

    /**
     * Only the first page is rendered, scaled to fit the smaller bitmap; no file is deleted on
     * failure here.
     */
    public static Bitmap loadDownscaledBitmap(File PdfFile, int requiredWidth) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.open(PdfFile,
                ParcelFileDescriptor.MODE_READ_ONLY);
        Bitmap bmp;
        PdfRenderer renderer = new PdfRenderer(parcelFileDescriptor);
        PdfRenderer.Page page = renderer.openPage(0);

        bmp = generateEmptyThumbnailBitmap(requiredWidth, page.getWidth(), page.getHeight());
        page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        page.close();
        renderer.close();
        return bmp;

    }

    /**
     * @return true if current android device supports PDF files.
     */
    public static boolean supportsPdf()
    {
        // PdfRenderer needs API level N here, and the DebugUtil flag must also be enabled.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && new DebugUtil().isPdfEnabled();
    }
}
