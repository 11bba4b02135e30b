/*
 * Produces a thumbnail file for one media item of an issue and hands its path, or a decoded
 * bitmap, to a listener. onRun tries three sources in order: an existing thumbnail file, one
 * generated from the issue's media file on disk, and, when online, a DownloadIssueMediaJob
 * dispatched to a background runner. Offline with neither file present, it fails. Every success
 * reaches notifyThumbnailAvailable, which passes the checksum and path to the CustomListener. The
 * bitmap constructor wraps a BitmapListener in a ThumbnailAvailableListener that decodes the file.
 * The mStopped flag is rechecked at each stage and turns a stop into onFailed.
 */
package se.synenia.media.reader.job;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.imageloader.ImageLoaderUtil;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.model.IssueMediaInfo;
import se.synenia.media.reader.model.IssuePart;
import se.synenia.media.reader.model.Media;
import se.synenia.media.reader.model.MediaInfo;
import se.synenia.media.reader.model.MediaType;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.utils.BitmapUtils;
import se.synenia.media.reader.utils.ConnectivityUtils;
import se.synenia.media.reader.utils.StorageUtils;
import se.synenia.media.reader.utils.ThumbnailUtil;

/**
 * Fetches a thumbnail. If the thumbnail is not found on disk it is generated from the issue media
 * or downloaded from network, saved to disk and returned. This job does not aggregate thumbnail requests.
 */
public abstract class FetchThumbnailJob extends Job {
    private static final String TAG = FetchThumbnailJob.class.getSimpleName();
    private IssueIdentifier issueIdentifier;
    private DownloadIssueMediaJob downloadJob = null;
    private Media media;
    private int boundsWidth;
    /**
     * Either supplied by the caller or, with the bitmap constructor, a ThumbnailAvailableListener
     * wrapping the BitmapListener.
     */
    private final CustomListener listener;

    public FetchThumbnailJob(IssueIdentifier pIssueIdentifier, int pImageMaxBoundsWidth, int pImageMaxBoundsHeight, BitmapListener pListener, Media pMedia) {
        issueIdentifier = pIssueIdentifier;
        boundsWidth = pImageMaxBoundsWidth;
        media = pMedia;
        listener = new ThumbnailAvailableListener(pListener, pImageMaxBoundsWidth, pImageMaxBoundsHeight);

    }

    /**
     * With this constructor the caller receives only the checksum and file path; no bitmap is
     * decoded.
     */
    public FetchThumbnailJob(IssueIdentifier pIssueIdentifier, int pImageMaxBoundsWidth, CustomListener pListener, Media pMedia) {
        issueIdentifier = pIssueIdentifier;
        boundsWidth = pImageMaxBoundsWidth;
        listener = pListener;
        media = pMedia;
    }

    public abstract void onFailed();

    @Override
    public boolean onRun() {
        if (mStopped) {
            onFailed();
            return false;
        }

        // Connectivity is sampled once, before the disk checks.
        boolean connectedToInternet = ConnectivityUtils.isConnectedToInternet();
        // Local sources come first. A generated thumbnail counts as success only if the generator
        // returns a non-empty string; only after both local sources miss is the network used.
        if (thumbnailExists()) {
            notifyThumbnailAvailable();
        } else if (mediaFileExists()
                && !ImageLoaderUtil.generateThumbnailFromMedia(issueIdentifier, media, boundsWidth).isEmpty()) {
            notifyThumbnailAvailable();
        } else if (!connectedToInternet) {
            onFailed();
            return false;
        } else {
            // Returns true right away. The result comes later through notifyThumbnailAvailable
            // from the download callback, or through onFailed if media or its checksum is null.
            downloadThumbnail();
        }
        return true;
    }

    @Override
    public boolean shouldReRunOnThrowable(Throwable throwable) {
        // Any throwable is logged and turned into onFailed, and returning false means the job is
        // not rerun.
        Log.d(TAG, throwable.getMessage(), throwable);
        onFailed();
        return false;
    }

    /**
     * Also reached from the download adapter's completion callback, so the listener can be called
     * on whatever thread runs the download. The path may be empty when no regular file is found,
     * and the listener is still called.
     */
    private void notifyThumbnailAvailable() {
        if (mStopped) {
            onFailed();
            return;
        }

        String path = getThumbnailPath();
        listener.onThumbnailAvailable(media.getChecksum(), path);
    }

    private void downloadThumbnail() {
        if (media == null) {
            String msg = "No thumbnail for issue " + issueIdentifier;
            Log.w(TAG, msg, new Exception());
            onFailed();
            return;
        }

        if (media.getChecksum() == null) {
            String msg = "No checksum in thumbnail, issue " + issueIdentifier;
            Log.w(TAG, msg, new Exception());
            onFailed();
            return;
        }

        // Wraps the single media item as a one-element download list for its issue.
        final MediaInfo info = new MediaInfo(media.getChecksum(), media.getType());
        final IssueMediaInfo issueMediaInfo = new IssueMediaInfo(issueIdentifier, info);
        List<IssueMediaInfo> issueMediaInfoList = new ArrayList<IssueMediaInfo>();
        issueMediaInfoList.add(issueMediaInfo);

        // The adapter returns the issue's thumbnail folder as the download target, the same folder
        // getThumbnailPath searches.
        DownloadMediaJob job = new DownloadIssueMediaJob(issueIdentifier.getTitleId(), boundsWidth, false, issueMediaInfoList, new DownloadIssueMediaJob.Adapter() {

            @Override
            public String getTargetPath(String checksum) {
                return StorageUtils.getThumbnailDir(issueMediaInfo.issueId);
            }

            @Override
            public void onMediaDownloaded(Media media) {
                // Noop.
            }

            @Override
            public void onMediaCompleted(Media media, boolean fromCache) {
                // Write the thumbnail to the matching issue list entry or issue part.
                IssueInfo info = IssueInfoCache.get(issueMediaInfo.issueId);
                // The issue's own thumbnail checksum is compared first. Only if it differs are the
                // issue parts searched, and every part with a matching checksum gets the
                // downloaded media.
                if (info != null) {
                    if (info.getThumbnail().getChecksum().equals(media.getChecksum())) {
                        info.getSetter().setThumbnail(media).commit();
                    } else if(info.getParts() != null) {
                        for (IssuePart part: info.getParts()) {
                            if (part.getThumbnail().getChecksum().equals(media.getChecksum())) {
                                part.setThumbnail(media);
                            }
                        }
                    }
                }

                // The finally block makes sure the listener is notified even if the cache update
                // throws.
                try {
                    IssueInfoCache.update(info);
                } finally {
                    notifyThumbnailAvailable();
                }

            }

            @Override
            public void onJobFinished() {
            }
        });

        // Limits the accepted response types to JPEG and PNG.
        job.setAcceptHeader(MediaType.JPEG, MediaType.PNG);
        Dispatch.async.bg(job);
    }

    /**
     * Returns the absolute path only when the thumbnail folder holds a regular file named by the
     * checksum; otherwise it returns an empty string. A File with an empty path does not exist, so
     * thumbnailExists then reports false.
     */
    private String getThumbnailPath() {
        if (media == null) {
            String msg = "getThumbnailPath(): No thumbnail.";
            Log.w(TAG, msg, new Exception(""));
            return "";
        }
        String candidate = StorageUtils.getThumbnailDir(issueIdentifier) + media.getChecksum();
        File possibleFile = new File(candidate);
        if (possibleFile.isFile()) {
            return possibleFile.getAbsolutePath();
        }
        return "";
    }

    /**
     * Also stops the nested download job when one is held.
     */
    @Override
    public void stop() {
        super.stop();
        if (downloadJob != null) {
            downloadJob.stop();
        }
    }

    private boolean thumbnailExists() {
        if (media == null) {
            return false;
        }
        String path = getThumbnailPath();
        File file = new File(path);
        return file.exists();
    }

    /**
     * Checks for the issue's own media file, the source for generating a thumbnail locally.
     */
    private boolean mediaFileExists() {
        if (media == null) {
            return false;
        }
        String path = StorageUtils.getMediaPath(issueIdentifier, media);
        File file = new File(path);
        return file.exists();
    }

    public interface CustomListener {
        void onThumbnailAvailable(String checksum, String absolutePath);
    }

    public interface BitmapListener {
        void onThumbnailFetched(String checksum, Bitmap thumbnailBitmap);
    }

    /**
     * Adapts the path callback to a bitmap callback by decoding the file with scaled options.
     */
    public class ThumbnailAvailableListener implements CustomListener {
        private BitmapListener listener;
        private int boundsWidth;
        private int boundsHeight;

        public ThumbnailAvailableListener(BitmapListener listener, int boundsWidth, int boundsHeight) {
            this.listener = listener;
            this.boundsWidth = boundsHeight;
            this.boundsHeight = boundsHeight;
        }

        @Override
        public void onThumbnailAvailable(String checksum, String absolutePath) {
            // The options are computed from the path and the stored bounds before the stop check.
            BitmapFactory.Options options = BitmapUtils.createScaledOptions(absolutePath, boundsWidth, boundsHeight);

            if (mStopped) {
                onFailed();
                return;
            }

            try {
                Bitmap loadedThumbnail = ThumbnailUtil.loadThumbnail(absolutePath, options);
                // If the job was stopped during decoding, the bitmap is recycled instead of being
                // handed out.
                if (mStopped) {
                    if (loadedThumbnail != null && !loadedThumbnail.isRecycled()) {
                        loadedThumbnail.recycle();
                    }
                    onFailed();
                    return;
                }

                if (loadedThumbnail == null) {
                    onFailed();
                } else {
                    listener.onThumbnailFetched(media.getChecksum(), loadedThumbnail);
                }
            } catch (OutOfMemoryError e) {
                Log.e(TAG, Log.getStackTraceString(e));
                onFailed();
            }
        }
    }
}
