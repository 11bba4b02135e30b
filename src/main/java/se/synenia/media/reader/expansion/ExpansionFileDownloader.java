package se.synenia.media.reader.expansion;

import io.reactivex.rxjava3.core.Observable;
import unnamed.Logger;
import unnamed.TtsManager;

/**
 * Downloads the expansion files that hold the voices of a voice set. The app knows no location
 * that serves these files, so none is downloaded: the download logs so and reports at once that
 * it is idle.
 */
public class ExpansionFileDownloader {

    private static final String TAG = "ExpansionFileDownloader";

    private final Logger logger;

    public ExpansionFileDownloader(Logger logger) {
        this.logger = logger;
    }

    /**
     * The states of the download of the voices of voiceSetName.
     */
    public Observable<TtsManager.DownloadState> download(String voiceSetName) {
        logger.warn(TAG, "No location known for the voices of set '" + voiceSetName + "'; nothing downloaded");
        // Emits IDLE once and completes, so subscribers never see a download in progress.
        return Observable.just(TtsManager.DownloadState.IDLE);
    }
}
