/*
 * Adapts a collection of per-issue media items to the generic DownloadMediaJob. The constructor
 * flattens the items into a MediaInfo list for the base class and keeps a map from checksum to
 * issue. mediaFailed uses that map to post a failure event tagged with the issue. Target paths
 * come from Adapter.getTargetPath, and download and completion results are forwarded to the
 * adapter.
 */
package se.synenia.media.reader.job;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.synenia.media.reader.event.error.IssueMediaDownloadFailedEvent;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueMediaInfo;
import se.synenia.media.reader.model.Media;
import se.synenia.media.reader.model.MediaInfo;
import se.synenia.media.reader.thread.EventBus;

public class DownloadIssueMediaJob extends DownloadMediaJob {
    private final static String TAG = DownloadIssueMediaJob.class.getSimpleName();

    public interface Adapter {
        void onJobFinished();
        void onMediaDownloaded(Media media);
        void onMediaCompleted(Media media, boolean alreadyPresent);
        String getTargetPath(String mediaRef);
    }

    private final Collection<IssueMediaInfo> issueMediaList;
    private final Adapter adapter;
    /**
     * When two issues share a checksum, the one iterated later wins, so only that issue gets the
     * failure event.
     */
    private final Map<String, IssueIdentifier> checksumToIssueIdMap = new HashMap<>();

    public DownloadIssueMediaJob(int threadCount, int retries, boolean clearDownloaded,
                                 Collection<IssueMediaInfo> issueMediaList, Adapter adapter) {
        super(threadCount, retries, toMediaInfoList(issueMediaList), clearDownloaded);
        this.adapter = adapter;
        this.issueMediaList = issueMediaList;
        for (IssueMediaInfo issueMediaInfo : issueMediaList) {
            checksumToIssueIdMap.put(issueMediaInfo.mediaInfo.mediaChecksum, issueMediaInfo.issueId);
        }
    }

    @Override
    public String getMediaPath(MediaInfo mediaInfo, String filename) {
        // Both parts come from the same filename. The adapter's directory is given a trailing '/'
        // and then joined with Media.getFilename(filename).
        return getTargetPath(filename) + Media.getFilename(filename);
    }

    @Override
    public void mediaFailed(String mediaRef) {
        // mediaRef is looked up as a checksum; refs not in the map are ignored without logging.
        IssueIdentifier issueIdentifier = checksumToIssueIdMap.get(mediaRef);
        if (issueIdentifier == null) return;
        Log.e(TAG, "Media download failed: " + mediaRef);
        EventBus.getDefault()
                .post(new IssueMediaDownloadFailedEvent(issueIdentifier, mediaRef));
    }

    @Override
    public Media newMedia(MediaInfo mediaInfo, long mediaSize) {
        return new Media(mediaInfo.mediaChecksum, mediaInfo.getMimeType(), mediaSize);
    }

    @Override
    public boolean mediaDownloaded(Media media) {
        if (adapter != null) {
            adapter.onMediaDownloaded(media);
        }
        return true;
    }

    @Override
    public void mediaCompleted(List<MediaResult> completedList) {
        if (adapter != null) {
            try {
                for (MediaResult mediaResult : completedList) {
                    adapter.onMediaCompleted(mediaResult.media, mediaResult.alreadyPresent);
                }
            } finally {
                adapter.onJobFinished();
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(TAG);
        sb.append("\r\n");
        for (IssueMediaInfo issueMediaInfo : issueMediaList) {
            sb.append("    ");
            sb.append(issueMediaInfo.toString());
            sb.append("\r\n");
        }
        return sb.toString();
    }

    private String getTargetPath(String mediaRef) {
        String targetPath = adapter.getTargetPath(mediaRef);

        char lastChar = targetPath.charAt(targetPath.length() - 1);
        // Adds '/' only when it is missing, so "/x/media" becomes "/x/media/" and "/x/media/"
        // stays the same.
        if (lastChar != '/') {
            targetPath += '/';
        }
        return targetPath;
    }

    private static List<MediaInfo> toMediaInfoList(Collection<IssueMediaInfo> issueMediaInfos) {
        List<MediaInfo> mediaInfoList = new ArrayList<>();
        for (IssueMediaInfo issueMediaInfo : issueMediaInfos) {
            mediaInfoList.add(issueMediaInfo.mediaInfo);
        }
        return mediaInfoList;
    }

    /**
     * Wraps a single media item for the constructor, tagged with its issue.
     */
    public static Collection<IssueMediaInfo> singleton(IssueIdentifier issueIdentifier,
                                                       Media media) {
        return Collections.singleton(new IssueMediaInfo(issueIdentifier, media));
    }

    public static Collection<IssueMediaInfo> singleton(IssueIdentifier issueIdentifier,
                                                       MediaInfo mediaInfo) {
        return Collections.singleton(new IssueMediaInfo(issueIdentifier, mediaInfo));
    }
}
