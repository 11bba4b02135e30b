/*
 * Holds a fetched AppConfig together with a flag telling whether it was fetched online; both are
 * final and set only in the constructor.
 */
package se.synenia.media.reader.job.fetchappconfiguration;

import se.synenia.media.reader.model.AppConfig;

public class AppConfigResult {
    public final boolean fetchedOnline;
    public final AppConfig appConfig;

    public AppConfigResult(boolean fetchedOnline, AppConfig appConfig) {
        this.fetchedOnline = fetchedOnline;
        this.appConfig = appConfig;
    }
}
