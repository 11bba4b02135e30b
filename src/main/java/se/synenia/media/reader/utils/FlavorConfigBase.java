/*
 * Supplies the app migrator; this base version returns a new DefaultAppMigrator and ignores the
 * context.
 */
package se.synenia.media.reader.utils;

import android.content.Context;

import unnamed.AppMigrator;
import unnamed.DefaultAppMigrator;

public class FlavorConfigBase {
    public AppMigrator getAppMigrator(final Context context) {
        return new DefaultAppMigrator();
    }
}
