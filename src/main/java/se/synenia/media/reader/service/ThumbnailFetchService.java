package se.synenia.media.reader.service;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import se.synenia.media.reader.activity.BaseFragmentActivity;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.job.FetchThumbnailJob;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.model.Media;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.thread.Task;
import se.synenia.media.reader.utils.ViewUtils;

/**
 * Fetches issue thumbnails, running at most one job per media checksum and fanning its result out
 * to every listener that asked.
 */
public class ThumbnailFetchService {
    /**
     * This map ensures that no duplicate jobs for the same media is added.
     * Instead, duplicate listeners are possible.<br/>
     * Keys added should always be removed again, by the {@link FetchThumbnailJob} callback {@link
     * FetchThumbnailJob.BitmapListener} or {@link FetchThumbnailJob#onFailed()}.
     */
    private static final Map<String, JobListeners> jobListenersMap = new HashMap<String, JobListeners>();

    public static Task createDownloadTask(IssueIdentifier issueIdentifier) {
        Media thumbnail = getThumbnailMedia(issueIdentifier);

        if (thumbnail == null) {
            return null;
        }

        // 300 dp as device pixels, e.g. 900 px on a 3x-density screen.
        int size = ViewUtils.dpToPx(300);

        // Both callbacks are empty, so the job is run only for its side effects, with no one told
        // of the outcome.
        return new FetchThumbnailJob(issueIdentifier, size, (id, checksum) -> {
        }, thumbnail) {
            @Override public void onFailed() {
                //Intentionally left empty
            }
        };
    }

    /**
     * Synchronized with postJob and finishFailedJob so that checking and inserting a checksum in
     * the map cannot race between threads.
     */
    private static synchronized void doFetchThumbnail(IssueIdentifier issueIdentifier, final int size,
                                                      final BitmapListener bitmapListener, final Media media) {

        if (media == null) {
            Dispatch.async.main(() -> bitmapListener.onThumbnailFetchFailed(issueIdentifier));
            return;
        }
        JobListeners listeners = jobListenersMap.get(media.getChecksum());
        // A job for this checksum is already running, so only the listener is added; size and
        // issue of the new request are ignored.
        if (listeners != null) {
            listeners.addListener(bitmapListener);
            return;
        }

        FetchThumbnailJob.BitmapListener jobListener = (id, bitmap) -> {
            // remove rather than get, so a later request for the same checksum starts a new job; a
            // null means the key was already cleared.
            final JobListeners jobListeners;
            synchronized (ThumbnailFetchService.class) {
                jobListeners = jobListenersMap.remove(media.getChecksum());
            }
            if (jobListeners == null) {
                return;
            }
            // Listeners are always called on the main thread; CustomListeners get no success
            // callback here.
            Dispatch.async.main(() -> {
                for (BitmapListener listener : jobListeners.bitmapListeners) {
                    listener.onThumbnailFetched(issueIdentifier, id, bitmap);
                }
            });
        };

        JobListeners listenersForNewJob = new JobListeners(bitmapListener);

        postJob(media.getChecksum(), listenersForNewJob, new FetchThumbnailJob(issueIdentifier, size, size, jobListener, media) {
            @Override
            public void onFailed() {
                // Keys added should always be removed again, either from this callback or
                // FetchThumbnailJob.BitmapListener
                ThumbnailFetchService.finishFailedJob(issueIdentifier, media.getChecksum());
            }
        });

    }

    /**
     *
     * Fetch thumbnail with specified size for issueInfo (note thumbnail is fetch small but needs to
     * be decoded to the specific size in device-pixels)
     *
     * @param issueIdentifier   Identifier for the issue to fetch thumbnail for
     * @param size              Long edge in device-pixels to decode thumbnail to.
     * @param thumbnail         Thumbnail to fetch
     * @param listener          Listener for fetch result
     */
    public static void fetchThumbnail(final IssueIdentifier issueIdentifier, final int size,
                                      Media thumbnail, final BitmapListener listener) {

        doFetchThumbnail(issueIdentifier, size, listener, thumbnail);
    }

    /**
     * Fetch thumbnail for issueInfo (note thumbnail is fetch small but needs to
     * be decoded to device pixel in  size in device-pixels)
     * The size will be 300 dp, transformed to px in the current device.
     * See ViewUtils.dpToPx
     *
     * @param issueIdentifier   Identifier for the issue to fetch thumbnail for
     * @param thumbnail         Thumbnail to fetch
     * @param listener          Listener for fetch results
     */
    public static void fetchThumbnail(final IssueIdentifier issueIdentifier, Media thumbnail, final BitmapListener listener) {

        int size = ViewUtils.dpToPx(300);
        doFetchThumbnail(issueIdentifier, size, listener, thumbnail);
    }

    /**
     * Fetch thumbnail for issueInfo (note thumbnail is fetch small but needs to
     * be decoded to device pixel in  size in device-pixels)
     * The size will be 300 dp, transformed to px in the current device.
     * See ViewUtils.dpToPx
     *
     * @param issueInfo The issueInfo to fetch the thumbnail for
     * @param listener          Listener for fetch results
     */
    public static void fetchThumbnail(IssueInfo issueInfo, final BitmapListener listener) {

        final int size = ViewUtils.dpToPx(300);
        doFetchThumbnail(issueInfo.getIdentifier(), size, listener, issueInfo.getThumbnail());
    }

    /**
     * Clears the key so the checksum can be fetched again, then tells every listener of both kinds
     * about the failure on the main thread.
     */
    private static synchronized void finishFailedJob(final IssueIdentifier issueIdentifier, String mediaId) {
        JobListeners listeners = jobListenersMap.get(mediaId);
        if (listeners == null) {
            return;
        }
        jobListenersMap.remove(mediaId);
        Dispatch.async.main(() -> {
            for (BitmapListener listener : listeners.bitmapListeners) {
                listener.onThumbnailFetchFailed(issueIdentifier);
            }
            for (CustomListener listener : listeners.customListeners) {
                listener.onThumbnailFetchFailed(issueIdentifier);
            }
        });
    }

    /**
     * Returns null when the issue is not in IssueInfoCache or has no thumbnail.
     */
    public static Media getThumbnailMedia(IssueIdentifier issueIdentifier) {
        IssueInfo issueInfo = IssueInfoCache.get(issueIdentifier);

        if (issueInfo == null) {
            return null;
        }

        return issueInfo.getThumbnail();
    }

    private static synchronized void postJob(String mediaId, JobListeners listeners, FetchThumbnailJob fetchThumbnailJob) {
        // The key goes in before the job is handed off, so that a job that finishes at once (a
        // thumbnail already on disk) still finds its listeners.
        jobListenersMap.put(mediaId, listeners);
        Activity currentActivity = SyneniaReaderApplication.getCurrentActivity();

        // Run on the current activity's thread when available, otherwise in the background
        if (currentActivity instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) currentActivity).postToActivityThread(fetchThumbnailJob);
        } else {
            Dispatch.async.bg(fetchThumbnailJob);
        }
    }

    public interface BitmapListener {
        void onThumbnailFetched(IssueIdentifier issueIdentifier, String mediaId, Bitmap bitmap);
        void onThumbnailFetchFailed(IssueIdentifier issueIdentifier);
    }

    public interface CustomListener {
        void onThumbnailFetched(IssueIdentifier issueIdentifier, String mediaId);
        void onThumbnailFetchFailed(IssueIdentifier issueIdentifier);
    }

    /**
     * Listeners waiting on one job; addListener drops an exact duplicate so the same listener is
     * not called twice.
     */
    public static class JobListeners {
        public final List<BitmapListener> bitmapListeners = new LinkedList<>();
        public final List<CustomListener> customListeners = new LinkedList<>();

        public JobListeners(BitmapListener bitmapListener) {
            bitmapListeners.add(bitmapListener);
        }

        public JobListeners(CustomListener customListener) {
            customListeners.add(customListener);
        }

        public void addListener(BitmapListener bitmapListener) {
            if (!bitmapListeners.contains(bitmapListener)) {
                bitmapListeners.add(bitmapListener);
            }
        }

        public void addListener(CustomListener customListener) {
            if (!customListeners.contains(customListener)) {
                customListeners.add(customListener);
            }
        }

    }
}
