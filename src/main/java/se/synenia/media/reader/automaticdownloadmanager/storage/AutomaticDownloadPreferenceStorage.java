/*
 * Adapter from AutomaticDownloadStorage onto the static Preferences helper; each method forwards
 * one call with no caching, so reads show what Preferences holds and writes go straight to it.
 */
package se.synenia.media.reader.automaticdownloadmanager.storage;

import java.util.List;

import se.synenia.media.reader.utils.Preferences;

/**
 * Keeps the automatic download settings in the app's Preferences.
 */
public class AutomaticDownloadPreferenceStorage implements AutomaticDownloadStorage {

    @Override
    public List<Integer> getOfflineTitles() {
        return Preferences.getOfflineTitles();
    }

    /**
     * Writing an empty list still counts as stored, so hasDownloadOfflineTitles turns true
     * afterwards.
     */
    @Override
    public void setDownloadOfflineTitles(List<Integer> titles) {
        Preferences.setDownloadOfflineTitles(titles);
    }

    @Override
    public boolean hasDownloadOfflineTitles() {
        return Preferences.hasDownloadOfflineTitles();
    }

    @Override
    public boolean getSilentPushUseMobileData() {
        return Preferences.getSilentPushUseMobileData();
    }

    @Override
    public void setSilentPushUseMobileData(boolean useMobileData) {
        Preferences.setSilentPushUseMobileData(useMobileData);
    }
}
