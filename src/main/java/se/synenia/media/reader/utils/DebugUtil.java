package se.synenia.media.reader.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Debug hooks that do nothing in this build.
 */
public class DebugUtil {

    /**
     * @return false.
     */
    public boolean forceJsonRpc() {
        return false;
    }

    /**
     * @return true.
     */
    public boolean isPdfEnabled() {
        return true;
    }

    /**
     * Does nothing.
     */
    public void openDebugSettings (Context context) {
    }

    /**
     * Does nothing.
     */
    public void tint(Bitmap bitmap) {
    }

    /**
     * Does nothing.
     */
    public void tintReplicaTile(Bitmap bitmap, boolean isLeftPage) {
    }
}
