/*
 * Manages which titles are downloaded automatically through silent push, keeping the title list
 * and the mobile data flag in AutomaticDownloadStorage. Registration writes the list locally
 * first, then registers silent push on a background thread, posting NotificationStatusChangedEvent
 * on success and clearing the list if the call throws. Unregistration clears the list first, then
 * unregisters in the background and shows an error snackbar if the call throws.
 * syncWithPreselected replaces the stored list with the cache's preselected titles without
 * contacting the server.
 */
package se.synenia.media.reader.automaticdownloadmanager;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.automaticdownloadmanager.storage.AutomaticDownloadStorage;
import se.synenia.media.reader.database.TitleCache;
import se.synenia.media.reader.event.NotificationStatusChangedEvent;
import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.net.SyneniaContentApi;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.SnackBarHelper;

public class AutomaticDownloadManagerImpl implements AutomaticDownloadManager {

    private final AutomaticDownloadStorage storage;

    public AutomaticDownloadManagerImpl(AutomaticDownloadStorage storage) {
        this.storage = storage;
    }

    private void clearDownloadOfflineTitles() {
        storage.setDownloadOfflineTitles(new ArrayList<>());
    }

    /**
     * Collects ids of titles marked preselected for automatic downloads; a null cache yields an
     * empty set.
     */
    private Set<Integer> getPreselectedOfflineTitles() {
        Set<Integer> downloadOfflineTitles = new HashSet<>();

        Map<Integer, Title> titles = TitleCache.getTitles();
        Collection<Title> titleList = titles != null ? titles.values() : new ArrayList<>();
        for (Title title : titleList) {
            if (title.getPreselectedInAutomaticDownloads()) {
                downloadOfflineTitles.add(title.getId());
            }
        }
        return downloadOfflineTitles;
    }

    private void setDownloadOfflineTitles(Set<Integer> downloadOfflineTitles) {
        // The set is copied into a list for storage, in set iteration order.
        storage.setDownloadOfflineTitles(new ArrayList<>(downloadOfflineTitles));
    }

    /**
     * The local write happens before the background call, so getOfflineTitles returns the new list
     * at once.
     */
    private void setupAutomaticDownload(Set<Integer> downloadOfflineTitles) {
        setDownloadOfflineTitles(downloadOfflineTitles);
        Dispatch.async.bg(() -> {
            try {
                // An unsuccessful response keeps the stored list and posts no event; only an
                // exception clears it.
                if (SyneniaContentApi.registerSilentPush(new ArrayList<>(downloadOfflineTitles)).indicatesSuccess()) {
                    EventBus.getDefault().post(new NotificationStatusChangedEvent(true, true));
                }
            } catch (Exception e) {
                Log.d("Register silent", "Could not register silent push", e);
                // Undoes the local write made in setupAutomaticDownload.
                clearDownloadOfflineTitles();
            }
        });
    }

    /**
     * Return preselected and user selected titles
     */
    @Override
    public Set<Integer> getOfflineTitles() {

        // Returns a new set each call, empty when storage holds no titles.
        if (!storage.hasDownloadOfflineTitles()) {
            return new HashSet<>();
        }
        return new HashSet<>(storage.getOfflineTitles());
    }

    @Override
    public boolean getSilentPushUseMobileData() {
        return storage.getSilentPushUseMobileData();
    }

    @Override
    public void registerAutomaticDownload(Set<Integer> downloadOfflineTitles) {
        setupAutomaticDownload(downloadOfflineTitles);
    }

    @Override
    public void setSilentPushUseMobileData(boolean useMobileData) {
        storage.setSilentPushUseMobileData(useMobileData);
    }

    @Override
    public void syncWithPreselected() {
        Set<Integer> preselectedTitles = getPreselectedOfflineTitles();
        // The stored list is compared as a set, so order and duplicates don't matter. Example:
        // stored [3,1,3] and preselected {1,3} are equal, so nothing is written.
        List<Integer> selectedTitleList = storage.getOfflineTitles();
        Set<Integer> selectedTitles = new HashSet<>(selectedTitleList);
        if (preselectedTitles.equals(selectedTitles)) {
            return;
        }

        // Only local storage changes here; no silent push registration is made.
        setDownloadOfflineTitles(preselectedTitles);
    }

    @Override
    public void unregisterAutomaticDownload() {
        // Cleared before the server call and left cleared even if the call fails.
        clearDownloadOfflineTitles();
        Dispatch.async.bg(() -> {
            try {
                if (SyneniaContentApi.unregisterSilentPush().indicatesSuccess()) {
                    EventBus.getDefault().post(new NotificationStatusChangedEvent(false, true));
                }
            } catch (Exception e) {
                Log.d("Unregister silent", "Could not unregister silent push", e);
                SnackBarHelper
                        .showSnackBar(SyneniaReaderApplication.getInstance().getString(R.string.an_error_occurred));
            }
        });
    }
}
