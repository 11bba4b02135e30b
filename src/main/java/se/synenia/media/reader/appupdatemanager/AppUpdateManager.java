package se.synenia.media.reader.appupdatemanager;

/**
 * Runs the app's one-off data migrations after an update.
 */
public interface AppUpdateManager {
    /**
     * @return true when a migration was carried out.
     */
    boolean migrateIfNeeded();
}
