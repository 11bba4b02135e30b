/*
 * Builds a thumbnail from an issue's downloaded media file and returns its path, or an empty
 * string when nothing was made.
 */
package se.synenia.media.reader.imageloader;

import android.util.Log;

import java.io.File;

import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.Media;
import se.synenia.media.reader.utils.StorageUtils;
import se.synenia.media.reader.utils.ThumbnailUtil;

public class ImageLoaderUtil {
    private static final String TAG = ImageLoaderUtil.class.getSimpleName();

    public static String generateThumbnailFromMedia(IssueIdentifier identifier, Media media, int thumbnailWidth) {
        File mediaFile = new File(StorageUtils.getMediaPath(identifier, media));
        // The thumbnail is named by the media checksum inside the issue's thumbnail directory, the
        // same place MediaDataFetcher looks for it.
        File newThumbnailFile = new File(StorageUtils.getThumbnailDir(identifier) + media.getChecksum());

        if (mediaFile.isFile()) {
            try {
                return ThumbnailUtil.generateThumbnailForMedia(mediaFile, newThumbnailFile, thumbnailWidth);
            } catch (Exception e) {
                // Generation errors are logged and swallowed, so the caller only sees the empty
                // result.
                Log.e(TAG, "Failed to generate thumbnail", e);
            }
        }

        return "";
    }
}
