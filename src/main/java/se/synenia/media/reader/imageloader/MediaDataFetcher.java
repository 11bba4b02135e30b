/*
 * Supplies Glide with an input stream of an issue media thumbnail. It tries three sources in
 * order: an existing file named by the media checksum in the issue's thumbnail directory, then a
 * thumbnail generated from the downloaded media file, then a download through
 * DownloadIssueMediaJob. After a download, the issue info cache is updated with the new media and
 * the file is read from that same directory. The opened stream is kept in a field so that cleanup
 * can close it once Glide has used the data.
 */
package se.synenia.media.reader.imageloader;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.job.DownloadIssueMediaJob;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.model.IssueMediaInfo;
import se.synenia.media.reader.model.IssuePart;
import se.synenia.media.reader.model.Media;
import se.synenia.media.reader.model.MediaInfo;
import se.synenia.media.reader.model.MediaType;
import se.synenia.media.reader.utils.StorageUtils;
import se.synenia.media.reader.utils.ViewUtils;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;

public class MediaDataFetcher implements DataFetcher<InputStream> {
    private static final String TAG = MediaDataFetcher.class.getSimpleName();
    /**
     * Fixed target width of 300 dp converted to pixels; the size of the Glide target plays no
     * part.
     */
    private static final int THUMBNAIL_WIDTH = ViewUtils.dpToPx(300);
    /**
     * Set by cancel and read only at the start of loadData, so a load already past that check runs
     * to completion.
     */
    private boolean isCanceled = false;
    private final IssueMediaThumbnail thumbnail;
    private InputStream stream;

    public MediaDataFetcher(IssueMediaThumbnail issueMediaThumbnail) {
        thumbnail = issueMediaThumbnail;
    }

    @Override
    public void loadData(Priority priority, DataFetcher.DataCallback<? super InputStream> callback) {
        // A canceled fetch returns without calling the callback at all.
        if (isCanceled) {
            return;
        }
        IssueMediaThumbnail mediaThumbnail = this.thumbnail;
        IssueIdentifier identifier = mediaThumbnail.issueIdentifier;
        Media media = mediaThumbnail.media;

        // An empty path means no local thumbnail. A generation failure also returns empty, so the
        // load falls through to the download.
        String thumbnailFilePath = "";
        if (thumbnailExists(identifier, media)) {
            thumbnailFilePath = getThumbnailPath(identifier, media);
        } else if (MediaDataFetcher.this.canBeGenerated()) {
            thumbnailFilePath = ImageLoaderUtil.generateThumbnailFromMedia(identifier, media, THUMBNAIL_WIDTH);
        }

        // A local hit is delivered and no download starts, so the callback is called once per
        // load.
        if (!thumbnailFilePath.isEmpty()) {
            try {
                stream = new FileInputStream(new File(thumbnailFilePath));
                callback.onDataReady(stream);
            } catch (FileNotFoundException e) {
                // The file can disappear between the existence check and opening it; that case is
                // reported as a load failure.
                callback.onLoadFailed(e);
            }
            return;
        }

        downloadThumbnail(identifier, media, THUMBNAIL_WIDTH, new MediaCallbackListener() {
            @Override
            public void onThumbnailFetched() {
                // The path is looked up again after the download, so an empty result means no
                // checksum-named file exists in the thumbnail directory.
                String thumbnailFilePath = getThumbnailPath(identifier, media);
                if (thumbnailFilePath.isEmpty()) {
                    callback.onLoadFailed(new Exception("No thumbnail found"));
                    return;
                }

                try {
                    File thumbnailFile = new File(thumbnailFilePath);
                    FileInputStream fileInputStream = new FileInputStream(thumbnailFile);
                    stream = fileInputStream;
                    callback.onDataReady(fileInputStream);
                } catch (FileNotFoundException e) {
                    callback.onLoadFailed(e);
                }
            }

            @Override
            public void onThumbnailFetchFailed() {
                // Reached for a null media, a missing checksum, or no cache entry for the issue
                // after the download.
                callback.onLoadFailed(new Exception());
            }
        });
    }

    @Override
    public void cleanup() {
        // Closing is skipped when no stream was opened, as after a failed or canceled load; the
        // field is cleared so a second cleanup does nothing.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.w(TAG, "Could not close thumbnail stream", e);
            }
            stream = null;
        }
    }

    @Override
    public void cancel() {
        isCanceled = true;
    }

    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    @Override
    public DataSource getDataSource() {
        // The value depends on whether the media file exists, not on which source delivered the
        // data: a cached thumbnail without its media file still reports REMOTE.
        if (canBeGenerated()) {
            return DataSource.LOCAL;
        }
        return DataSource.REMOTE;
    }

    private boolean canBeGenerated() {
        return mediaFileExists();
    }

    private boolean thumbnailExists(IssueIdentifier identifier, Media media) {
        if (media == null) {
            return false;
        }

        String thumbnailFilePath = getThumbnailPath(identifier, media);
        return new File(thumbnailFilePath).exists();
    }

    /**
     * Returns the absolute path only when a regular file exists, so callers treat the empty string
     * as not available; a directory with that name counts as missing.
     */
    private String getThumbnailPath(IssueIdentifier identifier, Media media) {
        if (media == null || identifier == null) {
            return "";
        }

        String thumbnailFilePath = StorageUtils.getThumbnailDir(identifier) + media.getChecksum();
        File thumbnailFile = new File(thumbnailFilePath);
        if (thumbnailFile.isFile()) {
            return thumbnailFile.getAbsolutePath();
        }

        return "";
    }

    private boolean mediaFileExists() {
        if (thumbnail.media == null) {
            return false;
        }

        String mediaPath = StorageUtils.getMediaPath(
                thumbnail.issueIdentifier,
                thumbnail.media
        );
        return new File(mediaPath).exists();
    }

    private void downloadThumbnail(IssueIdentifier identifier,
                                   Media thumbnail,
                                   int thumbnailWidth,
                                   MediaCallbackListener mediaCallback) {
        // A missing media or checksum reports the failure to the listener, so the callback is
        // told the outcome.
        if (thumbnail == null) {
            String msg = "No thumbnail for issue " + identifier;
            Log.w(TAG, msg, new Exception());
            mediaCallback.onThumbnailFetchFailed();
            return;
        }

        // The checksum names the file on disk and is passed to the job in MediaInfo, so media
        // without one cannot be fetched.
        if (thumbnail.getChecksum() == null || thumbnail.getChecksum().isEmpty()) {
            String msg = "No checksum in thumbnail, issue " + identifier;
            Log.w(TAG, msg, new Exception());
            mediaCallback.onThumbnailFetchFailed();
            return;
        }

        MediaInfo mediaInfo = new MediaInfo(thumbnail.getChecksum(), thumbnail.getType());
        IssueMediaInfo issueMediaInfo = new IssueMediaInfo(identifier, mediaInfo);
        List<IssueMediaInfo> mediaInfos = new ArrayList<>();
        mediaInfos.add(issueMediaInfo);
        DownloadIssueMediaJob job = new DownloadIssueMediaJob(
                identifier.getTitleId(),
                thumbnailWidth,
                false,
                mediaInfos,
                new DownloadIssueMediaJob.Adapter() {
                    @Override
                    public void onMediaDownloaded(Media media) {
                    }

                    @Override
                    public void onMediaCompleted(Media media, boolean success) {
                        // Looks up the issue by the identifier captured in issueMediaInfo so that
                        // the new media is recorded in the cached issue info.
                        IssueInfo issueInfo = IssueInfoCache.get(issueMediaInfo.issueId);

                        if (issueInfo != null) {
                            // If the issue's own thumbnail checksum matches, it gets the media and
                            // is committed through its setter. Otherwise each part whose thumbnail
                            // checksum matches is updated. A checksum that matches nothing changes
                            // no entry but still goes on to the cache update.
                            if (issueInfo.getThumbnail().getChecksum().equals(media.getChecksum())) {
                                // The thumbnail in the issue info is the downloaded one
                                issueInfo.getSetter().setThumbnail(media).commit();
                            } else if (issueInfo.getParts() != null) {
                                // Maybe it is instead the thumbnail in any part
                                for (IssuePart issuePart : issueInfo.getParts()) {
                                    if (issuePart.getThumbnail().getChecksum()
                                            .equals(media.getChecksum())) {
                                        issuePart.setThumbnail(media);
                                    }
                                }
                            }
                        } else {
                            // When no cache entry exists, only the failure is reported.
                            mediaCallback.onThumbnailFetchFailed();
                            return;
                        }

                        try {
                            // The finally block calls onThumbnailFetched even if the cache update
                            // throws, so the Glide callback still tries to read the file.
                            IssueInfoCache.update(issueInfo);
                        } finally {
                            mediaCallback.onThumbnailFetched();
                        }
                    }

                    @Override
                    public void onJobFinished() {
                    }

                    @Override
                    public String getTargetPath(String checksum) {
                        // Every checksum goes to the issue's thumbnail directory, the one
                        // getThumbnailPath reads after the download.
                        return StorageUtils.getThumbnailDir(issueMediaInfo.issueId);
                    }
                }
        );
        // Sets the HTTP Accept header, so the server is asked for JPEG or PNG only.
        job.setAcceptHeader(MediaType.JPEG, MediaType.PNG);
        job.run();
    }

    /**
     * Carries the download outcome back into loadData, which turns it into onDataReady or
     * onLoadFailed.
     */
    public interface MediaCallbackListener {
        void onThumbnailFetched();
        void onThumbnailFetchFailed();
    }
}
