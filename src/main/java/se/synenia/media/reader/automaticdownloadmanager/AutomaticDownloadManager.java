package se.synenia.media.reader.automaticdownloadmanager;

import java.util.Set;

/**
 * Automatic (silent push) downloads of the titles the user picked.
 */
public interface AutomaticDownloadManager {
    /**
     * A Set, so titles come back without order or duplicates.
     */
    Set<Integer> getOfflineTitles();

    boolean getSilentPushUseMobileData();

    /**
     * Takes a Set, so each title is registered once.
     */
    void registerAutomaticDownload(Set<Integer> downloadOfflineTitles);

    void setSilentPushUseMobileData(boolean useMobileData);

    /**
     * Replaces the stored titles with the preselected ones when they differ.
     */
    void syncWithPreselected();

    void unregisterAutomaticDownload();
}
