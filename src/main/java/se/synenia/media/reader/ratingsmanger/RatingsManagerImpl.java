/*
 * Decides whether to ask for an app rating. It says yes only when the app is configured for
 * frequent publications, at least sixty days have passed since the stored last-shown time, and
 * some list among the latest issues has four or more read issues. The check runs on the IO
 * scheduler and emits a single Boolean. userMaybeRatedApp stores the current time in
 * RatingsStorage, which restarts the sixty-day wait.
 */
package se.synenia.media.reader.ratingsmanger;

import java.util.List;
import java.util.Map;

import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.database.IssuesDataSource;
import se.synenia.media.reader.model.AppConfig;
import se.synenia.media.reader.model.IssueInfo;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class RatingsManagerImpl implements RatingsManager {

    /**
     * 60 * 24 * 60 * 60 * 1000 = 5,184,000,000 ms; the 60L literal makes the product a long, so it
     * does not overflow int.
     */
    private static final long FREQUENCY_SHOW_RATING_DIALOG_MILLIS = 60L * 24 * 60 * 60 * 1000; // Show dialog once / 60 days.
    private static final int ISSUES_IN_TITLE_TO_SHOW_RATING = 4;
    private final AppConfig.RatingSystem ratingSystem;
    private final RatingsStorage ratingsStorage;

    public RatingsManagerImpl(RatingsStorage ratingsStorage) {
        AppConfig appConfig = SyneniaReaderApplication.getAppConfig();
        // With no loaded app config the rating system falls back to NEVER, so
        // shouldShowRatingsDialog then always emits false.
        this.ratingSystem = appConfig != null ? appConfig.getAppRating() : AppConfig.RatingSystem.NEVER;
        this.ratingsStorage = ratingsStorage;
    }

    public RatingsManagerImpl(RatingsStorage ratingsStorage, AppConfig.RatingSystem ratingSystem) {
        this.ratingsStorage = ratingsStorage;
        this.ratingSystem = ratingSystem;
    }

    @Override
    public Observable<Boolean> shouldShowRatingsDialog() {
        if (ratingSystem == AppConfig.RatingSystem.FREQUENT_PUBLICATIONS) {
            // Computed in the background; any error means the dialog is not shown.
            return Observable.fromCallable(() -> enoughTimePassedSinceLastRating() && hasReadLatestIssues())
                    .onErrorReturnItem(Boolean.FALSE)
                    .subscribeOn(Schedulers.io());
        }
        return Observable.just(Boolean.FALSE);
    }

    private boolean enoughTimePassedSinceLastRating() {
        long deltaMillis = System.currentTimeMillis() - ratingsStorage.lastTimeRateAppShowed();
        // Math.abs also treats a stored time in the future as elapsed time: a stored time 61 days
        // ahead of the clock passes the check.
        return Math.abs(deltaMillis) >= FREQUENCY_SHOW_RATING_DIALOG_MILLIS;
    }

    private boolean hasReadLatestIssues() {
        // One list reaching the threshold is enough; an empty map gives false.
        Map<?, List<IssueInfo>> latestIssues = IssuesDataSource.getLatestIssues(7);
        for (List<IssueInfo> issueInfoList : latestIssues.values()) {
            if (hasReadLatestIssues(issueInfoList)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasReadLatestIssues(List<IssueInfo> issueList) {
        return issuesReadInTitle(issueList) >= ISSUES_IN_TITLE_TO_SHOW_RATING;
    }

    private int issuesReadInTitle(List<IssueInfo> issueList) {
        int issuesRead = 0;
        for(IssueInfo issueInfo : issueList) {
            if (issueInfo.isRead()) {
                issuesRead++;
            }
        }
        return issuesRead;
    }

    @Override
    public void userMaybeRatedApp() {
        updateLastTimeShowRating();
    }

    private void updateLastTimeShowRating() {
        ratingsStorage.setLastTimeRateAppShowed(System.currentTimeMillis());
    }
}
