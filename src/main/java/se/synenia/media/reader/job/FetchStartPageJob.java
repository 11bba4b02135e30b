/*
 * Loads start-page data for a checksum. It prefers the copy unpacked on disk; otherwise it
 * downloads the data or falls back to the newest cached start page. doInBackground runs on the
 * AsyncTask worker thread. loadFromDisk parses start.json from the checksum's folder and, on
 * success, posts onFetched to the main thread. When a download is chosen, a
 * DownloadStartPageMediaJob is dispatched to a background runner, and its onDownloaded result is
 * forwarded to onFetched on the main thread. onFailed is called directly on the worker thread, not
 * posted.
 */
package se.synenia.media.reader.job;

import android.os.AsyncTask;

import java.io.File;

import se.synenia.media.reader.model.StartPageData;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.utils.ConnectivityUtils;
import se.synenia.media.reader.utils.FileUtility;
import se.synenia.media.reader.utils.StorageUtils;

public abstract class FetchStartPageJob extends AsyncTask<Void, Void, Void> {
    /**
     * When true, a disk miss never leads to a download, even with a connection; the job falls back
     * to the newest cached start page instead.
     */
    private final boolean mOnlyReadCached;
    private final String mChecksum;

    public FetchStartPageJob(String pChecksum, boolean pOnlyCached) {
        mChecksum = pChecksum;
        mOnlyReadCached = pOnlyCached;
    }

    /**
     * Picks the most recently modified subfolder of the start-page directory and returns its name,
     * which loadFromDisk then uses as a checksum. Plain files are ignored, and null comes back
     * when the directory cannot be listed or has no subfolders. With equal timestamps the first
     * one listed wins, since only a strictly later time replaces it.
     */
    public static String findCachedStartPage() {
        File dir = new File(StorageUtils.getStartpageDir());
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }

        File youngest = null;
        for (File f : files) {
            if (f.isDirectory()) {
                if (youngest == null) {
                    youngest = f;
                } else {
                    if (f.lastModified() > youngest.lastModified()) {
                        youngest = f;
                    }
                }
            }
        }
        return (youngest != null) ? youngest.getName() : null;
    }

    private boolean loadFromDisk(final String pChecksum) {
        if (pChecksum == null) {
            return false;
        }

        // The returned path is joined directly with "start.json", so it is expected to end with a
        // separator.
        final String packagePath = StorageUtils.getStartpageDir(pChecksum);
        if (!new File(packagePath).exists()) {
            return false;
        }

        String json = FileUtility.fileGetContents(packagePath + "start.json");
        final StartPageData startPageData = (json != null) ? StartPageData.fromJson(json) : null;
        // A missing file and JSON that fromJson turns into null both count as a miss, so the
        // caller moves on to its next source.
        if (startPageData != null) {
            Dispatch.async.main(new Runnable() {
                @Override
                public void run() {
                    onFetched(startPageData, pChecksum, packagePath);
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public Void doInBackground(Void... params) {
        // First try to fetch from disk.
        if (loadFromDisk(mChecksum)) {
            return null;
        }

        // Local variable despite its m prefix; it is false when cached-only reading was requested
        // or there is no connection.
        boolean mDownloadRequired = !mOnlyReadCached && ConnectivityUtils.isConnectedToInternet();

        if (mDownloadRequired) {
            Dispatch.async.bg(new DownloadStartPageMediaJob(mChecksum) {
                @Override
                public void onDownloaded(final StartPageData pStartPageData, final String pChecksum, final String pPackageLocation) {
                    Dispatch.async.main(() -> FetchStartPageJob.this.onFetched(pStartPageData, pChecksum, pPackageLocation));
                }
            });
        } else {
            // The newest cached start page may have a different checksum from the one requested;
            // onFetched then receives that cached checksum and folder.
            String cachedStartpageChecksum = findCachedStartPage();
            if (!loadFromDisk(cachedStartpageChecksum)) {
                onFailed();
            }
        }
        return null;
    }

    public abstract void onFetched(StartPageData pStartPageData, String pChecksum, String pDir);

    public abstract void onFailed();
}
