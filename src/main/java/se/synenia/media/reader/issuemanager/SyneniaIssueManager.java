/*
 * Implements the issue manager as one shared object that wraps the PrenlyApi client, hands
 * downloads to IssueDownloadService and keeps a per-issue download state map in a BehaviorSubject.
 * Download callbacks update that map and the cached IssueInfo records together, and
 * downloadedIssuesStream and getIssueDownloadStatusFlow expose the map to the UI. setup must
 * supply the API before any request method runs, because those methods dereference the api field.
 * Silent-push downloads are scheduled through WorkManager instead of started directly.
 */
package se.synenia.media.reader.issuemanager;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import se.synenia.media.reader.ads.model.TitleInterstitialAd;
import se.synenia.media.reader.api.PrenlyApi;
import se.synenia.media.reader.api.jsonrpc.archive.IssueCollectionResult;
import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.event.IssueFetchedEvent;
import se.synenia.media.reader.event.IssueManagerDeletedEvent;
import se.synenia.media.reader.issuemanager.query.SearchQuery;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.model.IssueMetaData;
import se.synenia.media.reader.model.TemplateInfo;
import se.synenia.media.reader.model.archive.ArchiveSearchResult;
import se.synenia.media.reader.net.ApiResponse;
import se.synenia.media.reader.net.DownloadFromPushWorker;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.media.reader.service.issuedownloadservice.OpeningIssue;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.ArrayUtils;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.StorageUtils;
import se.synenia.prenlyapi.api.model.request.Duration;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

public class SyneniaIssueManager implements IssueManager {
    private static final String TAG = SyneniaIssueManager.class.getSimpleName();

    /**
     * Set only by setup and null until then, so request methods called earlier throw
     * NullPointerException.
     */
    private PrenlyApi api;

    private static SyneniaIssueManager instance;
    /**
     * Holds the latest status map, starting empty. Every update emits a modified copy instead of
     * editing the current map, so maps already handed to subscribers are never changed under them.
     */
    private final BehaviorSubject<Map<IssueIdentifier, DownloadProgress>> issueDownloadStatusSubject = BehaviorSubject.createDefault(new HashMap<>());
    /**
     * Read-only view of the subject, so outside code can subscribe but cannot push values.
     */
    private final Observable<Map<IssueIdentifier, DownloadProgress>> issueDownloadStatusFlow =
            issueDownloadStatusSubject.hide();

    /**
     * Field initializers run before this body, so the subject already exists and the first sync
     * seeds it with every issue the cache marks as downloaded.
     */
    private SyneniaIssueManager() {
        syncDownloadedIssues();
    }

    /**
     * Builds the silent-push work request. The three values travel to DownloadFromPushWorker as
     * input data, with timeout stored under the sent_time key.
     */
    private OneTimeWorkRequest createDownloadIssueJob(final String issueId, final String titleId, final long timeout) {
        Data inputData = new Data.Builder()
                .putString("title_id", issueId)
                .putString("issue_id", titleId)
                .putLong("sent_time", timeout)
                .build();

        // This local is always true, so the battery-not-low requirement is always on.
        boolean isNetworkConnected = true;
        Constraints.Builder oneTimeWorkRequestBuilder = new Constraints.Builder()
                .setRequiresBatteryNotLow(isNetworkConnected);

        // The user setting decides the network: any connection when mobile data is allowed,
        // otherwise only an unmetered one.
        if (Preferences.getSilentPushUseMobileData()) {
            oneTimeWorkRequestBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        } else {
            oneTimeWorkRequestBuilder.setRequiredNetworkType(NetworkType.UNMETERED);
        }

        Constraints constraints = oneTimeWorkRequestBuilder.build();

        // A failed run is retried with linear backoff starting at 30 minutes, so the delay grows
        // by 30 minutes per attempt.
        return new OneTimeWorkRequest.Builder(DownloadFromPushWorker.class).setInputData(inputData).setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30L, TimeUnit.MINUTES).build();
    }

    /**
     * Lazily creates the single instance with double-checked locking. The first call also triggers
     * the constructor's cache sync.
     */
    public static SyneniaIssueManager getInstance() {
        if (instance == null) {
            synchronized (SyneniaIssueManager.class) {
                if (instance == null) {
                    instance = new SyneniaIssueManager();
                }
            }
        }
        return instance;
    }

    public void setup(PrenlyApi api) {
        this.api = api;
    }

    /**
     * A failed download just drops the issue from the status map, the same as a removal.
     */
    private void registerDownloadFailed(IssueIdentifier issueIdentifier) {
        registerIssueRemoved(issueIdentifier);
    }

    /**
     * Marks every given identifier DOWNLOADED at 100 percent in one emission, overwriting any
     * in-progress entry for it.
     */
    private void registerFinishedDownload(List<IssueIdentifier> issueIdentifiers) {
        Map<IssueIdentifier, DownloadProgress> updatedMap = new HashMap<>(issueDownloadStatusSubject.getValue());
        for (IssueIdentifier identifier : issueIdentifiers) {
            updatedMap.put(identifier, DownloadProgress.downloaded(identifier));
        }

        this.issueDownloadStatusSubject.onNext(updatedMap);
    }
    private void registerFinishedDownload(IssueIdentifier identifier) {
        List<IssueIdentifier> issueIdentifiers = new ArrayList<>();
        issueIdentifiers.add(identifier);

        registerFinishedDownload(issueIdentifiers);
    }
    /**
     * Removing the entry, rather than storing NOT_DOWNLOADED, is how this map records an issue
     * that is not downloaded.
     */
    private void registerIssueRemoved(IssueIdentifier issueIdentifier) {
        Map<IssueIdentifier, DownloadProgress> updatedMap = new HashMap<>(issueDownloadStatusSubject.getValue());
        updatedMap.remove(issueIdentifier);

        this.issueDownloadStatusSubject.onNext(updatedMap);
    }
    /**
     * Each progress callback emits a whole new map, so subscribers see one emission per callback.
     */
    private void registerProgress(IssueIdentifier identifier, int progress) {
        Map<IssueIdentifier, DownloadProgress> updatedMap = new HashMap<>(issueDownloadStatusSubject.getValue());
        updatedMap.put(identifier, DownloadProgress.downloadedInProgress(identifier, progress));

        this.issueDownloadStatusSubject.onNext(updatedMap);
    }
    private void registerStartDownload(IssueIdentifier identifier) {
        Map<IssueIdentifier, DownloadProgress> updatedMap = new HashMap<>(issueDownloadStatusSubject.getValue());
        updatedMap.put(identifier, DownloadProgress.downloadedStarted(identifier));

        this.issueDownloadStatusSubject.onNext(updatedMap);
    }

    @Override
    public void deleteDownloadedIssue(IssueIdentifier issueIdentifier) {
        // Clears the map entry first, so status subscribers update even if the cache lookup or the
        // file deletion fails.
        registerIssueRemoved(issueIdentifier);
        IssueInfo issueInfo = IssueInfoCache.get(issueIdentifier);
        if (issueInfo != null) {
            // Resets every offline flag and the downloaded date on the cached record. Nothing is
            // written when the issue is not cached.
            issueInfo.getWriter()
                    .setAvailableOffline(false)
                    .setMediaDownloaded(false)
                    .setTextDownloaded(false)
                    .setDownloadedDate(null)
                    .commit();
        }
        // Cancels any download job for the issue before its files are deleted.
        IssueDownloadService.cancelJob(issueIdentifier);
        // A failure while deleting is logged and swallowed. The deleted event is posted only when
        // deletion returns normally.
        try {
            StorageUtils.deleteIssue(issueIdentifier);
            EventBus.getDefault().post(new IssueManagerDeletedEvent(issueIdentifier));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void downloadIssue(IssueIdentifier issueIdentifier) {
        downloadIssue(issueIdentifier, null);
    }

    @Override
    public void downloadIssue(IssueIdentifier issueIdentifier, DownloadIssueCallback downloadIssueCallback) {
        downloadIssue(issueIdentifier, downloadIssueCallback, false);
    }

    @Override
    public void downloadIssue(IssueIdentifier issueIdentifier, DownloadIssueCallback downloadIssueCallback, boolean isAutomaticDownload) {
        // Wires the service callbacks to both the shared status map and the optional caller
        // callback. The map is updated before the caller is told, and a null caller callback is
        // skipped.
        final IssueDownloadService.IssueFetcher issueFetcher = IssueDownloadService.forIssue(issueIdentifier)
                .with(new IssueDownloadService.DownloadCallback() {
                    @Override
                    public void hideProgressBar() {
                        // Ignore for now
                    }

                    @Override
                    public void onDownloadProgress(final long totalProgress, final long totalContent) {
                        // Multiplies before dividing to keep whole-number precision. For example,
                        // 3000 of 12000 gives 3000*100/12000 = 25, whereas 3000/12000 would
                        // already be 0.
                        int percentDone = (int) (totalProgress * 100L / totalContent);
                        registerProgress(issueIdentifier, percentDone);
                        if (downloadIssueCallback != null)
                            downloadIssueCallback.onDownloadProgress(percentDone);
                    }

                    @Override
                    public void onDownloadStarted() {
                        registerStartDownload(issueIdentifier);
                        if (downloadIssueCallback != null)
                            downloadIssueCallback.onDownloadStarted();
                    }

                    @Override
                    public void onDownloaded(final IssueIdentifier[] downloadedIssues) {
                        // One timestamp is shared by every issue in this batch, so they all get
                        // the same downloaded date.
                        DateTime now = new DateTime();
                        for (IssueIdentifier identifier : downloadedIssues) {
                            registerFinishedDownload(identifier);
                            IssueInfo issueInfo = IssueInfoCache.get(identifier);
                            // Issues missing from the cache still get a DOWNLOADED map entry, but
                            // no record update and no fetched event.
                            if (issueInfo != null) {
                                issueInfo.getWriter()
                                        .setDownloadedDate(now)
                                        .setAvailableOffline(true)
                                        .commit();
                                IssueFetchedEvent.post(identifier);
                            }
                        }

                        if (downloadIssueCallback != null) {
                            downloadIssueCallback.onDownloaded(downloadedIssues);
                        }
                    }

                    @Override
                    public void onFail() {
                        // The caller's onFail and the fetched event fire only when the issue is
                        // cached, because onFail needs the IssueInfo. The map entry is removed
                        // either way.
                        IssueInfo issueInfo = IssueInfoCache.get(issueIdentifier);
                        registerDownloadFailed(issueIdentifier);
                        if (issueInfo != null) {
                            issueInfo.getWriter()
                                    .setAvailableOffline(false)
                                    .commit();

                            if (downloadIssueCallback != null)
                                downloadIssueCallback.onFail(issueInfo);

                            IssueFetchedEvent.post(issueIdentifier);
                        }
                    }
                });

        // The flag picks which IssueFetcher entry point starts the work. The callbacks above are
        // the same for both.
        if (isAutomaticDownload) {
            issueFetcher.automaticDownload();
        } else {
            issueFetcher.manualDownload();
        }
    }

    @Override
    public Observable<List<IssueInfo>> downloadedIssuesStream() {
        // Recomputes on every status emission, keeping only DOWNLOADED entries and resolving each
        // one to its cached IssueInfo. Issues still in progress are left out.
        return issueDownloadStatusFlow.map(
            (issueInfoMap) -> {
                List<IssueInfo> list = new ArrayList<>();

                for (Map.Entry<IssueIdentifier, DownloadProgress> entry : issueInfoMap.entrySet()) {
                    IssueInfo issueInfo = IssueInfoCache.get(entry.getKey());
                    if (entry.getValue().downloadStatus == DownloadStatus.DOWNLOADED) {
                        list.add(issueInfo);
                    }
                }

                return list;
            }
        );
    }

    @Override
    public Observable<Map<IssueIdentifier, DownloadProgress>> getIssueDownloadStatusFlow() {
        return issueDownloadStatusFlow;
    }

    @Override
    public boolean isDownloadingIssue(IssueInfo issue) {
        return IssueDownloadService.isDownloadingIssue(issue);
    }

    @Override
    public Observable<Set<OpeningIssue>> issuesOpeningFlow() {
        return IssueDownloadService.issueOpenInProgressFlow;
    }

    @Override
    public Observable<ApiResponse<Issue>> loadIssue(IssueIdentifier issueIdentifier) {
        // Tries the disk copy first and falls back to the API. concat subscribes to the remote
        // source only after the local one completes, the filter drops a local response without
        // data, and take(1) stops after the first response that gets through.
        return Observable.concat(
                localLoadFullIssue(issueIdentifier).filter((issueApiResponse) -> issueApiResponse.data != null),
                requestFullIssue(issueIdentifier)
        ).take(1L);
    }

    @Override
    public Observable<ApiResponse<Issue>> localLoadFullIssue(IssueIdentifier issueIdentifier) {
        // Emits exactly one response and then completes. The response is either a loaded issue
        // with its articles and pages built, or a failure when nothing is on disk. Exceptions
        // thrown while reading also become failure responses through onErrorReturn, and the disk
        // work runs on the io scheduler.
        return Observable.<ApiResponse<Issue>>create(
                emitter -> {
                    ApiResponse<Issue> emitterResponse;
                    Issue issue = StorageUtils.loadIssueFromDisk(issueIdentifier);
                    if (issue != null) {
                        issue.putArticles(StorageUtils.getArticlesFromDisk(issueIdentifier));
                        issue.createPages();
                        emitterResponse = ApiResponse.success(issue);
                    } else {
                        emitterResponse = ApiResponse.failure(new Exception("No issue found"));
                    }
                    emitter.onNext(emitterResponse);
                    emitter.onComplete();
                }
        ).onErrorReturn(ApiResponse::failure).subscribeOn(Schedulers.io());
    }

    @Override
    public ApiResponse<List<IssueInfo>> requestCarouselIssues(List<Integer> titleIds, int version, int limit) {
        // Blocks the calling thread until the API observable emits, then returns that first
        // response. The other ApiResponse-returning request methods below work the same way.
        return api.requestCarouselIssues(titleIds, version, limit).blockingFirst();
    }

    @Override
    public Observable<ApiResponse<Issue>> requestFullIssue(IssueIdentifier issueIdentifier) {
        return api.requestFullIssue(issueIdentifier);
    }

    @Override
    public ApiResponse<List<IssueInfo>> requestHistoricalIssues(int titleId, int pageIndex, List<Duration> duration) {
        return api.requestHistoricalIssues(titleId, duration, pageIndex).blockingFirst();
    }

    @Override
    public Observable<ApiResponse<TitleInterstitialAd>> requestInterstitialAds(int titleId) {
        return this.api.requestInterstitialAds(titleId);
    }

    @Override
    public ApiResponse<IssueCollectionResult> requestIssueCollection(List<Integer> titleIds, int daysBack) {
        return this.api.requestIssueCollection(titleIds, daysBack).blockingFirst();
    }

    @Override
    public Observable<ApiResponse<IssueMetaData>> requestIssueMetaData(IssueIdentifier issueIdentifier) {
        return this.api.requestIssueMetadata(issueIdentifier);
    }

    @Override
    public ApiResponse<List<IssueInfo>> requestLatestIssues(int titleId, int pageIndex, List<Integer> additionalTitleIds) {
        // When extra title ids are given, the combined request is used and pageIndex is ignored.
        // Null and empty lists both fall through to the paged latest-issues request.
        if(additionalTitleIds != null && !additionalTitleIds.isEmpty()) {
            return this.api.requestIssues(titleId, additionalTitleIds).blockingFirst();
        } else {
            return this.api.requestLatestIssues(titleId, pageIndex).blockingFirst();
        }
    }

    @Override
    public ApiResponse<List<TemplateInfo>> requestTemplateInfo(IssueIdentifier issueIdentifier, List<String> articleIds, boolean includeArticleTags) {
        return this.api.requestTemplateInfo(issueIdentifier, articleIds, includeArticleTags).blockingFirst();
    }

    @Override
    public ApiResponse<ArchiveSearchResult> searchArchiveItems(List<Integer> titleIds, String queryText,
                                                               int fromIndex, int count,
                                                               LocalDate fromDate, LocalDate toDate) {
        return this.api.searchArchiveItems(titleIds, queryText, fromIndex, count, fromDate, toDate).blockingFirst();
    }

    @Override
    public ApiResponse<ArchiveSearchResult> searchArchiveItems(final SearchQuery searchQuery, int fromIndex, int count) {
        return this.api.searchArchiveItems(
                searchQuery.getEnabledTitles(),
                searchQuery.getQueryText(),
                count, fromIndex,
                searchQuery.getFromDate(),
                searchQuery.getToDate()).blockingFirst();
    }

    @Override
    public void startDownloadIssueJob(Context context, String issueId, String titleId, long timeout) {
        // Records a human-readable note of the received silent push in preferences, timestamped in
        // the device's default time zone.
        Preferences.setPushReceived("Silent " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()) + " Title id: " + issueId + " Issue id: " + titleId);

        OneTimeWorkRequest downloadWork = createDownloadIssueJob(issueId, titleId, timeout);
        WorkManager instance = WorkManager.getInstance(context);
        // The unique work name is the titleId argument. REPLACE cancels any pending or running job
        // under that name, so only the newest request per name is processed.
        instance.enqueueUniqueWork(titleId, ExistingWorkPolicy.REPLACE, downloadWork);
    }

    @Override
    public void syncDownloadedIssues() {
        // Only reads the current map. The rebuilt map below replaces it in a single emission.
        Map<IssueIdentifier, DownloadProgress> issueDownloadStatuses = issueDownloadStatusSubject.getValue();
        List<IssueIdentifier> issuesCached = ArrayUtils.convert(IssueInfoCache.getDownloadedIssues(), IssueInfo::getIdentifier);

        Map<IssueIdentifier, DownloadProgress> updatedIssueDownloadStatuses = new HashMap<>();
        // Drops DOWNLOADED and NOT_DOWNLOADED entries from the old map, so issues no longer marked
        // downloaded in the cache disappear from the map.
        for (DownloadProgress downloadProgress : issueDownloadStatuses.values()) {
            //Only put the issues that are in the process of downloading. The rest will be added below
            switch (downloadProgress.downloadStatus) {
                case DOWNLOAD_IN_PROGRESS:
                    updatedIssueDownloadStatuses.put(downloadProgress.issueIdentifier, downloadProgress);
                    break;
            }
        }
        // Cache entries are applied last and win, so an issue that is both in progress and cached
        // ends up DOWNLOADED.
        for (IssueIdentifier issuesCache : issuesCached) {
            updatedIssueDownloadStatuses.put(issuesCache, DownloadProgress.downloaded(issuesCache));
        }

        this.issueDownloadStatusSubject.onNext(updatedIssueDownloadStatuses);
    }

    /**
     * Immutable snapshot of one issue's download state as stored in the status map. Instances come
     * only from the static factories, which fix progress at 0 or 100 except in
     * downloadedInProgress.
     */
    public static class DownloadProgress {
        public final IssueIdentifier issueIdentifier;
        public final DownloadStatus downloadStatus;
        public final int progress;

        private DownloadProgress(IssueIdentifier issueIdentifier, DownloadStatus downloadStatus, int progress) {
            this.issueIdentifier = issueIdentifier;
            // A null status falls back to NOT_DOWNLOADED, so downloadStatus is never null and
            // switches on it cannot throw.
            if (downloadStatus != null) {
                this.downloadStatus = downloadStatus;
            } else {
                this.downloadStatus = DownloadStatus.NOT_DOWNLOADED;
            }
            this.progress = progress;
        }

        public static DownloadProgress downloaded(IssueIdentifier issueIdentifier) {
            return new DownloadProgress(issueIdentifier, DownloadStatus.DOWNLOADED, 100);
        }

        public static DownloadProgress downloadedInProgress(IssueIdentifier issueIdentifier, int progress) {
            return new DownloadProgress(issueIdentifier, DownloadStatus.DOWNLOAD_IN_PROGRESS, progress);
        }

        /**
         * A started download is in progress at 0 percent, which differs from notDownloaded even
         * though both carry 0.
         */
        public static DownloadProgress downloadedStarted(IssueIdentifier issueIdentifier) {
            return new DownloadProgress(issueIdentifier, DownloadStatus.DOWNLOAD_IN_PROGRESS, 0);
        }

        public static DownloadProgress notDownloaded(IssueIdentifier issueIdentifier) {
            return new DownloadProgress(issueIdentifier, DownloadStatus.NOT_DOWNLOADED, 0);
        }

        /**
         * Compares all three fields, so two entries for the same issue with the same status and
         * percentage are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DownloadProgress that = (DownloadProgress) o;
            return progress == that.progress && Objects.equals(issueIdentifier, that.issueIdentifier) && downloadStatus == that.downloadStatus;
        }

        @Override
        public int hashCode() {
            return Objects.hash(issueIdentifier, downloadStatus, progress);
        }
    }
}
