/*
 * Downloads a single start-page zip by its checksum, unpacks it from memory into the start-page
 * directory, then reads start.json from there and passes the parsed data to onDownloaded on the
 * main thread. The single item carries an application/zip MIME type, and the job never sends the
 * background-call header.
 */
package se.synenia.media.reader.job;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.model.Media;
import se.synenia.media.reader.model.MediaInfo;
import se.synenia.media.reader.model.StartPageData;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.utils.ByteArray;
import se.synenia.media.reader.utils.FileUtility;
import se.synenia.media.reader.utils.StorageUtils;

public abstract class DownloadStartPageMediaJob extends DownloadMediaJob {

    private static final String TAG = DownloadStartPageMediaJob.class.getSimpleName();

    /**
     * Kept so mediaCompleted can find the directory without the media list.
     */
    private final String mMediaChecksum;

    public DownloadStartPageMediaJob(String mediaChecksum) {
        super(makeList(mediaChecksum), false);
        mMediaChecksum = mediaChecksum;
    }

    private static List<MediaInfo> makeList(String mediaChecksum) {
        List<MediaInfo> list = new ArrayList<>();
        list.add(new MediaInfo(mediaChecksum, "application/zip"));
        return list;
    }

    /**
     * Returns a directory, with the checksum arriving as deviceToken. The size check therefore
     * gives 0, and under the default single-file rule an existing directory is downloaded again.
     */
    @Override
    public String getMediaPath(MediaInfo mediaInfo, String deviceToken) {
        return StorageUtils.getStartpageDir(deviceToken);
    }

    @Override
    public Media newMedia(MediaInfo mediaInfo, long mediaSize) {
        return new Media(mediaInfo.mediaChecksum, mediaInfo.getMimeType(), mediaSize);
    }

    /**
     * Buffers the whole body in memory before unzipping it. An empty body returns 0, which the
     * base class reports as a failure. The count returned is the compressed byte count.
     */
    @Override
    public long doReadBinaryData(InputStream inputStream, MediaInfo mediaInfo) throws IOException {
        ByteArray array = new ByteArray();
        int size;
        byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
        while ((size = inputStream.read(buffer)) != -1) {
            array.add(buffer, size);
        }
        if (array.getSize() <= 0) {
            return 0L;
        }

        String startPageDir = StorageUtils.getStartpageDir(mediaInfo.mediaChecksum);
        StorageUtils.unzipStream(new ByteArrayInputStream(array.getBytes()), startPageDir, true);

        return array.getSize();
    }

    /**
     * Runs even when the download failed; if start.json cannot be read, content is null and
     * onDownloaded receives null data.
     */
    @Override
    public void mediaCompleted(List<MediaResult> completedMediaList) {
        final String startPageDir = StorageUtils.getStartpageDir(mMediaChecksum);
        String content = FileUtility.fileGetContents(startPageDir + "start.json");
        final StartPageData startPageData = (content != null) ? StartPageData.fromJson(content) : null;
        Dispatch.async.main(new Runnable() {
            @Override
            public void run() {
                onDownloaded(startPageData, mMediaChecksum, startPageDir);
            }
        });
    }

    /**
     * Every download is accepted into the completed list.
     */
    @Override
    public boolean mediaDownloaded(Media media) {
        return true;
    }

    @Override
    public void mediaFailed(String mediaChecksum) {
    }

    public abstract void onDownloaded(StartPageData startPageData, String checksum, String startPageDir);
}
