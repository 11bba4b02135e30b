package se.synenia.media.reader.screens.startpage;

import se.synenia.media.reader.model.AppConfig;

/**
 * One app config result for the start page: the config (null when an online fetch gave nothing),
 * whether it came from the network, and whether the fetch was a retry.
 */
public class AppConfigData {
    public final boolean fetchedOnline;
    /**
     * retry only matters with fetchedOnline. StartPageFragment reloads the issue lists only when
     * both are true.
     */
    public final boolean retry;
    public final AppConfig appConfig;

    public AppConfigData(boolean fetchedOnline, boolean retry, AppConfig appConfig) {
        this.fetchedOnline = fetchedOnline;
        this.retry = retry;
        this.appConfig = appConfig;
    }
}
