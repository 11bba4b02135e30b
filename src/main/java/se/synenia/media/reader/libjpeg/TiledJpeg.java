package se.synenia.media.reader.libjpeg;

import android.graphics.Bitmap;

/**
 * A JPEG file decoded from the top down in rows of tiles by the native libjpeg wrapper. Each
 * readTiles call decodes the next row band, scaling each column into the bitmap given for it.
 * Without the native library, the constructor throws UnsatisfiedLinkError.
 */
public class TiledJpeg {

    public static class OpenedFailedException extends Exception {
        public OpenedFailedException(String path) {
            super("Failed to open " + path);
        }
    }

    private static final String LIBRARY_NAME = "tiledjpeg";

    /**
     * 0 means closed or never opened. Only the constructor and close set it.
     */
    private long handle;
    private final int width;
    private final int height;

    public TiledJpeg(String path, int tileRows) throws OpenedFailedException {
        // Loaded here rather than in a static block, so every attempt fails the same way.
        System.loadLibrary(LIBRARY_NAME);
        // 0 signals failure, and nothing is left to close in that case.
        handle = nativeOpen(path, tileRows);
        if (handle == 0) {
            throw new OpenedFailedException(path);
        }
        // Read once, so the size stays readable after close.
        width = nativeGetWidth(handle);
        height = nativeGetHeight(handle);
    }

    /**
     * Synchronized with readTiles so the native handle is never freed during a read. Calling it a
     * second time does nothing.
     */
    public synchronized void close() {
        if (handle != 0) {
            nativeClose(handle);
            handle = 0;
        }
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Reads the next row of tiles; a null bitmap skips that column.
     */
    public synchronized void readTiles(Bitmap[] tiles) {
        // After close this does nothing, and the bitmaps keep their contents.
        if (handle != 0) {
            nativeReadTiles(handle, tiles);
        }
    }

    private static native long nativeOpen(String path, int tileRows);

    private static native int nativeGetWidth(long handle);

    private static native int nativeGetHeight(long handle);

    private static native void nativeReadTiles(long handle, Bitmap[] tiles);

    private static native void nativeClose(long handle);
}
