/*
 * Runs one-time migration steps by comparing the stored migration version with
 * APP_MIGRATION_VERSION, writing the current version back before it decides. For an existing
 * install coming from below version 1, it marks the app config cache stale so the next request
 * fetches online, and returns true.
 */
package se.synenia.media.reader.appupdatemanager;

import se.synenia.media.reader.appconfigurationmanager.AppConfigurationManager;
import se.synenia.media.reader.appupdatemanager.storage.AppUpdateManagerStorage;

import unnamed.Logger;

public class SyneniaUpdateManager implements AppUpdateManager {

    private static final String TAG = "AppUpdater";
    public static final int APP_MIGRATION_VERSION = 1;

    private final Logger logger;
    private final AppUpdateManagerStorage storage;
    private final AppConfigurationManager appConfigurationManager;

    public SyneniaUpdateManager(Logger logger, AppUpdateManagerStorage storage, AppConfigurationManager appConfigurationManager) {
        this.logger = logger;
        this.appConfigurationManager = appConfigurationManager;
        this.storage = storage;
    }

    @Override
    public boolean migrateIfNeeded() {

        // The old value is read before the write, so it still drives the checks below.
        int version = storage.getAppMigrationVersion();
        storage.setAppMigrationVersion(APP_MIGRATION_VERSION);

        // 1. Introduction of archive filter
        if (storage.isNewInstall() || version >= 1) {
            // New installs and installs already at version 1 or above return false. Example:
            // stored 0 and not new gives a stale cache and true.
            return false;
        }

        if (version < 1) {
            appConfigurationManager.setCacheAsStale();
            logger.debug(TAG, "Updating to archive search, clearing AppConfig");
        }

        return true;
    }
}
