/*
 * Loads the list of title groups from the stored copy, from the content API, or both, as chosen by
 * Mode. run posts the work to ApiRequestHandler, and the offline pass comes first. In
 * tryOfflineElseOnline mode, a non-empty offline result switches the mode to offlineOnly, so the
 * online pass is skipped. The online pass saves the raw JSON through StorageUtils for later
 * offline reads. Results go to the abstract callbacks on a background runner, while a failed
 * offline read reports onError on the main thread.
 */
package se.synenia.media.reader.job;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.model.TitleGroup;
import se.synenia.media.reader.net.SyneniaContentApi;
import se.synenia.media.reader.net.apiRequestHandle.ApiRequestHandler;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.utils.ConnectivityUtils;
import se.synenia.media.reader.utils.StorageUtils;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;

public abstract class FetchTitleGroupsJob implements Runnable {
    private static final String TAG = FetchTitleGroupsJob.class.getSimpleName();
    private Mode mode;
    private List<Title> titles;

    public FetchTitleGroupsJob(List<Title> pTitles, Mode pMode) {
        this.titles = pTitles;
        this.mode = pMode;
    }

    /**
     * onlineOnly skips the stored copy, and offlineOnly skips the network. tryOfflineElseOnline
     * uses the network only when the stored copy yields no groups, and all reads both.
     */
    public enum Mode {
        onlineOnly,
        offlineOnly,
        tryOfflineElseOnline,
        all,
    }

    public abstract void onFetchedOffline(List<TitleGroup> pTitleGroupList);
    public abstract void onFetchedOnline(List<TitleGroup> pTitleGroupList);
    public abstract void onError(Throwable pThrowable);

    private List<TitleGroup> fetchGroupsOffline(List<Title> pTitles) {
        List<TitleGroup> titleGroups = new ArrayList<>();
        try {
            String filesStr = StorageUtils.loadTitleGroupList();
            if (filesStr == null || filesStr.isEmpty()) {
                return titleGroups;
            }

            // A null title list selects the parser that builds groups without linking titles.
            if (pTitles == null) {
                titleGroups = TitleGroup.readJsonListWithoutTitles(filesStr);
            } else {
                titleGroups = TitleGroup.readJsonList(filesStr, pTitles);
            }
        } catch (Exception e) {
            Log.e(TAG, "Title group file not found: " + e.getMessage(), e);
            Dispatch.async.main(() -> onError(e));
        }
        return titleGroups;
    }

    /**
     * Returns an empty list when offline, on an unsuccessful response, or on an exception; errors
     * are only logged here, unlike on the offline path.
     */
    private List<TitleGroup> fetchGroupsOnline(List<Title> pTitles) {
        if (!ConnectivityUtils.isConnectedToInternet())
            return new ArrayList<>();

        List<TitleGroup> titleGroups = new ArrayList<>();

        try {
            JSONRPC2Response response = SyneniaContentApi.requestTitleGroups();

            if (response.indicatesSuccess()) {
                String json = response.getResult().toString();
                // The JSON is saved before parsing, so a parse failure still leaves the new copy
                // on disk.
                StorageUtils.saveTitleGroupList(json);

                if (pTitles == null) {
                    titleGroups = TitleGroup.readJsonListWithoutTitles(json);
                } else {
                    titleGroups = TitleGroup.readJsonList(json, pTitles);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return titleGroups;
    }

    @Override
    public void run() {
        ApiRequestHandler.postRequest(() -> {
            if (mode != Mode.onlineOnly) {
                List<TitleGroup> titleGroups = fetchGroupsOffline(titles);
                if (titleGroups != null && !titleGroups.isEmpty()) {
                    if (mode == Mode.tryOfflineElseOnline) {
                        // The field itself is changed, so a later run of the same job also skips
                        // the network.
                        mode = Mode.offlineOnly;
                    }

                    Dispatch.async.bg(() -> onFetchedOffline(titleGroups));
                }
            }

            if (mode != Mode.offlineOnly) {
                List<TitleGroup> titleGroups = fetchGroupsOnline(titles);
                // An empty list is still delivered, so onFetchedOnline also fires when offline or
                // after a failed request.
                if (titleGroups != null) {
                    Dispatch.async.bg(() -> onFetchedOnline(titleGroups));
                }
            }
        });
    }

    @Override
    public String toString() {
        return TAG;
    }
}
