/*
 * Downloads one article's media into the issue's media storage and reports back through abstract
 * callbacks run on the main thread. The constructor records each checksum twice: mMedia for
 * toString and mExpectedMedia as the set still awaiting confirmation. mediaDownloaded removes a
 * checksum once its file exists and posts MediaFetchedEvent; mediaCompleted then sends
 * onMediaFetched only for results still expected, followed by onDone. Thrown errors go to
 * onFailed, and media failures become an IssueMediaDownloadFailedEvent.
 */
package se.synenia.media.reader.job;

import android.util.Log;

import java.io.File;
import java.util.HashSet;
import java.util.List;

import se.synenia.media.reader.event.MediaFetchedEvent;
import se.synenia.media.reader.event.error.IssueMediaDownloadFailedEvent;
import se.synenia.media.reader.model.ArticleMedia;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.Media;
import se.synenia.media.reader.model.MediaInfo;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.StorageUtils;

public abstract class DownloadArticleMediaJob extends DownloadMediaJob {
    private final HashSet<String> mMedia       = new HashSet<>();
    /**
     * Shrinks as mediaDownloaded confirms files; whatever remains decides which results get
     * onMediaFetched.
     */
    private       HashSet<String> mExpectedMedia = new HashSet<>();

    public final  IssueIdentifier                mIssueIdentifier;
    private final String                         mArticleId;
    private static final String TAG     = DownloadArticleMediaJob.class.getSimpleName();

    public enum ErrorReason {
        MEDIA_WRITE_FAILED
    }

    public DownloadArticleMediaJob(IssueIdentifier issueIdentifier, String articleId, List<MediaInfo> mediaList,
            boolean backgroundCall) {
        // The title id and the 2 * 1024 value are passed to DownloadMediaJob unchanged.
        super(issueIdentifier.getTitleId(), 2 * 1024, mediaList, backgroundCall);
        mIssueIdentifier = issueIdentifier;
        mArticleId = articleId;
        for (MediaInfo mediaInfo: mediaList) {
            mMedia.add(mediaInfo.mediaChecksum);
            mExpectedMedia.add(mediaInfo.mediaChecksum);
        }
    }

    @Override
    public String getMediaPath(MediaInfo mediaInfo, String checksum) {
        String filename = Media.getFilename(checksum);
        return StorageUtils.getMediaPath(mIssueIdentifier, filename);
    }

    @Override
    public void mediaCompleted(List<MediaResult> results) {
        for (final MediaResult result: results) {
            // A confirmed checksum was already announced through MediaFetchedEvent, so it is
            // skipped here; alreadyPresent is passed on as wasLocal.
            if (mExpectedMedia.contains(result.media.getChecksum())) {
                Dispatch.async.main(new Runnable() {
                    @Override public void run() {
                        onMediaFetched(result.media, result.alreadyPresent);
                    }
                });
            }
        }

        // Queued after all per-media callbacks, and queued even when results is empty.
        Dispatch.async.main(new Runnable() {
            @Override public void run() {
                onDone();
            }
        });
    }

    @Override
    public boolean mediaDownloaded(Media media) {
        // Media built by this class's newMedia is ArticleMedia; anything else is logged and
        // reported as not downloaded.
        if (!(media instanceof ArticleMedia)) {
            Log.e(TAG, "Downloaded media was not an instance of ArticleMedia.", new Exception());
            return false;
        }
        boolean success = false;

        String targetPath = StorageUtils.getMediaPath(mIssueIdentifier, media.getFilename());
        File mediaFile = new File(targetPath);
        // Success depends only on the file existing; its contents are not checked here.
        if (mediaFile.exists()) {
            mExpectedMedia.remove(media.getChecksum());
            MediaFetchedEvent.post(media, false);
            success = true;
        } else {
            Log.e(TAG, "mediaDownloaded(" + media.getChecksum() + "): No file found.", new Exception());
        }

        return success;
    }

    @Override
    public void mediaFailed(String reason) {
        EventBus.getDefault().post(new IssueMediaDownloadFailedEvent(mIssueIdentifier, reason));
    }

    @Override
    public Media newMedia(MediaInfo mediaInfo, long mediaDate) {
        return new ArticleMedia(mIssueIdentifier, mArticleId, mediaInfo.mediaChecksum, mediaInfo.getMimeType(), mediaDate);
    }

    public abstract void onMediaFetched(Media media, boolean wasLocal);

    public abstract void onDone();

    @Override
    public boolean shouldReRunOnThrowable(final Throwable throwable) {
        // The failure is handed to onFailed on the main thread, and no rerun is requested.
        Dispatch.async.main(new Runnable() {
            @Override public void run() {
                onFailed(throwable);
            }
        });
        return false;
    }

    public abstract void onFailed(Throwable exception);

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(TAG).append(" ");
        builder.append(mIssueIdentifier.toString()).append(" article ").append(mArticleId);
        // Each checksum gets four leading spaces and a CRLF, for example "... article 12
        // abc\r\n"; the order follows the HashSet and is unspecified.
        for (String mediaChecksum : mMedia) {
            builder.append("    ").append(mediaChecksum).append("\r\n");
        }

        return builder.toString();
    }
}
