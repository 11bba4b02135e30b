package se.synenia.media.reader.appupdatemanager.storage;

import se.synenia.media.reader.utils.Preferences;

/**
 * Reads and writes the migration state through the app's Preferences.
 */
public class SyneniaUpdateManagerStorage implements AppUpdateManagerStorage {

    /**
     * Integer.MIN_VALUE when no migration version has been stored yet.
     */
    @Override
    public int getAppMigrationVersion() {
        // Integer.MIN_VALUE is below every real version, so any version comparison treats data
        // with no stored version as the oldest.
        return Preferences.getAppMigrationVersion();
    }

    @Override
    public void setAppMigrationVersion(int version) {
        Preferences.setAppMigrationVersion(version);
    }

    /**
     * An install counts as new until the app has been started once (the first-start flow sets the
     * started-before flag).
     */
    @Override
    public boolean isNewInstall() {
        // Independent of the stored migration version.
        return !Preferences.hasAppStartedBefore();
    }
}
