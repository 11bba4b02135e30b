/*
 * Loads the title list from the stored file and then from the title service, reporting each result
 * through abstract callbacks. Unless forceOnline is set, run first delivers a non-empty stored
 * list. Then, only when not on the main thread, it posts the online request to ApiRequestHandler.
 * Result callbacks go to the main thread through Dispatch.sync or Dispatch.async, as chosen by the
 * sync flag, while errors are always posted with Dispatch.async.
 */
package se.synenia.media.reader.job;

import android.os.Looper;
import android.util.Log;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.net.ApiResponse;
import se.synenia.media.reader.net.SyneniaContentApi;
import se.synenia.media.reader.net.apiRequestHandle.ApiRequestHandler;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.titlemanager.TitleManager;
import se.synenia.media.reader.titlemanager.TitleManagerImpl;
import se.synenia.media.reader.titlemanager.model.UserTitleSelection;
import se.synenia.media.reader.utils.ConnectivityUtils;
import se.synenia.media.reader.utils.StorageUtils;

public abstract class FetchTitlesJob implements Runnable {
    private static final String TAG = FetchTitlesJob.class.getSimpleName();

    private boolean forceOnline;
    private boolean sync;
    private TitleManager titleManager = TitleManagerImpl.getInstance();

    public enum ErrorReason {
        WRITING_TO_FILE_FAILED,
        FILE_NOT_FOUND,
    }

    public abstract void onFetchedOffline(List<Title> pTitleList);
    public abstract void onFetchedOnline(List<Title> pTitleList);
    public abstract void onError(Throwable pThrowable);

    public FetchTitlesJob(Boolean pForceOnline, boolean pSync) {
        // A null Boolean is treated as false.
        this.forceOnline = pForceOnline == null ? false : pForceOnline;
        sync = pSync;
    }

    /**
     * Maps each title id, as a string, to whether it is preselected in the archive; a later title
     * with the same id overwrites an earlier entry.
     */
    private Map<String, Boolean> createArchiveFilterMap(List<Title> pTitles) {
        Map<String, Boolean> map = new HashMap<>();
        for (Title title : pTitles) {
            map.put(String.valueOf(title.getId()), title.getPreselectedInArchive());
        }
        return map;
    }

    /**
     * Returns an empty list for a missing or empty file and on any error. A missing file is logged
     * as a warning and other errors with their stack trace; both are passed to onError.
     */
    private List<Title> fetchOffline() {
        try {
            String filesStr = StorageUtils.loadTitlesList();
            if (filesStr == null || filesStr.isEmpty()) {
                return new ArrayList<>();
            }
            return Title.readJsonList(filesStr);
        } catch (Exception e) {
            if (e instanceof FileNotFoundException) {
                Log.w(TAG, "Titles file not found: " + e.getMessage());
            } else {
                Log.e(TAG, e.getMessage(), e);
            }
            Dispatch.async.main(() -> onError(e));
        }
        return new ArrayList<>();
    }

    /**
     * Fetches the titles from the titles service.
     * @return the fetched titles, or an empty list if they could not be fetched.
     */
    private List<Title> fetchOnline() {

        if (!ConnectivityUtils.isConnectedToInternet()) {
            return new ArrayList<>();
        }

        try {
            // The user's selected title is passed to requestTitles, and blockingFirst waits on
            // this thread for the first response.
            UserTitleSelection preferredTitle = titleManager.getUserTitle();
            SyneniaContentApi.TitlesRequestParams.Builder paramsBuilders = new SyneniaContentApi.TitlesRequestParams.Builder();
            if (preferredTitle instanceof UserTitleSelection.SelectedTitle) {
                paramsBuilders.setPreferredTitleId(((UserTitleSelection.SelectedTitle)preferredTitle).titleId);
            }
            ApiResponse<List<Title>> response = TitleManagerImpl.getInstance().requestTitles(preferredTitle).blockingFirst();
            if (response.indicatesSuccess()) {
                // An unsuccessful response without an exception gives an empty list and no onError
                // call.
                return response.getData();
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            Dispatch.async.main(() -> onError(e));
        }

        return new ArrayList<>();
    }



    private void runOnMain(Runnable pRunnable) {
        // Every result callback goes through this, so the sync flag applies to both the offline
        // and the online delivery.
        Dispatch.Runners main = sync ? Dispatch.sync : Dispatch.async;
        main.main(pRunnable);
    }

    @Override
    public void run() {
        List<Title> titlesOffline = fetchOffline();
        if (!forceOnline && titlesOffline != null && !titlesOffline.isEmpty()) {
            runOnMain(() -> onFetchedOffline(titlesOffline));
        }

        // On the main thread only the stored titles are delivered and no network request is made,
        // so callers that need the online list must run the job on another thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The code below should be run on non-main thread.
            return;
        }

        ApiRequestHandler.postRequest(() -> {
            List<Title> titles = fetchOnline();

            // An empty list is still delivered when offline or after a failed request.
            if (titles != null) {
                runOnMain(() -> onFetchedOnline(titles));
            }
        });
    }

    @Override
    public String toString() {
        return TAG;
    }
}
