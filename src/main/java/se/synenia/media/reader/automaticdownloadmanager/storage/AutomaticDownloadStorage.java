package se.synenia.media.reader.automaticdownloadmanager.storage;

import java.util.List;

/**
 * Stores the titles chosen for automatic download and whether mobile data may be used.
 */
public interface AutomaticDownloadStorage {
    /**
     * Order and duplicates are those of the list last stored; the manager side works with a Set.
     */
    List<Integer> getOfflineTitles();

    void setDownloadOfflineTitles(List<Integer> titles);

    /**
     * True once a title list has been stored, even an empty one.
     */
    boolean hasDownloadOfflineTitles();

    boolean getSilentPushUseMobileData();

    void setSilentPushUseMobileData(boolean useMobileData);
}
