package se.synenia.media.reader.appupdatemanager.storage;

/**
 * Keeps the migration version the app data is at, and tells a fresh install from an update.
 */
public interface AppUpdateManagerStorage {
    /**
     * Implementations may return a sentinel when nothing is stored yet.
     */
    int getAppMigrationVersion();

    void setAppMigrationVersion(int version);

    boolean isNewInstall();
}
