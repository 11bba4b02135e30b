/*
 * Downloads an issue together with its inserted issues in sequential stages on the calling thread:
 * access check, main issue, insert issues, articles, a registration pass, document schemas,
 * templates and, if enabled, media. The registration pass records every replica image, article
 * media and schema checksum in the shared progress record and builds the lookup maps that
 * prioritization reads later. Each stage runs as a Task kept in currentTask, and the stop flag is
 * checked between stages. Other threads can reorder the media queue through the synchronized
 * prioritize methods, which share mediaJobs, checksumToJobMap and downloadingMedia with the run
 * loop. The finally block runs on every exit path, including early returns.
 */
package se.synenia.media.reader.job;

import android.app.Activity;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

import se.synenia.media.reader.activity.StartPageActivity;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.event.IssueFetchFailedEvent;
import se.synenia.media.reader.event.IssueFetchedEvent;
import se.synenia.media.reader.event.MediaFetchedEvent;
import se.synenia.media.reader.event.net.NoInternetConnectionEvent;
import se.synenia.media.reader.model.Article;
import se.synenia.media.reader.model.InsertIssue;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueMediaInfo;
import se.synenia.media.reader.model.IssueProgressRecord;
import se.synenia.media.reader.model.Media;
import se.synenia.media.reader.model.MediaInfo;
import se.synenia.media.reader.model.Page;
import se.synenia.media.reader.model.ReadingMode;
import se.synenia.media.reader.model.ReplicaPage;
import se.synenia.media.reader.model.ReplicaSpread;
import se.synenia.media.reader.replica.ReplicaPageCallback;
import se.synenia.media.reader.replica.ReplicaPageMediaCallback;
import se.synenia.media.reader.service.OnPageMediaListener;
import se.synenia.media.reader.service.ThumbnailFetchService;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.thread.Task;
import se.synenia.media.reader.utils.ArrayUtils;
import se.synenia.media.reader.utils.StorageUtils;

import com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException;

/**
 * Job to download issue, including articles and replica pages as well as graphics of articles and
 * pages. The job can be stopped by calling {@link #stop()}, which causes the remaining downloads
 * to be skipped after ongoing requests are finished.
 */
public class FetchCompleteIssueJob extends FetchIssueBase {

    public static final String TAG = FetchCompleteIssueJob.class.getSimpleName();

    /**
     * Receivers of job progress. onIssueReady fires before schemas in replica mode and after
     * templates in HTML mode, and onDownloaded is posted to the main thread.
     */
    public interface Callback {
        /** Tells that the issue content is available, but it may not be fully downloaded. */
        void onIssueReady(Issue issue);
        /** Called when the job has finished. */
        void onDownloaded();
        /**
         * Called from the fail strategy just before the job stops itself.
         */
        void onFail();
        /** Requests a restart of the job. */
        void restart();
        /**
         * Called only when the access check in run() fails.
         */
        void hideProgressBar();
    }

    /**
     * Checksums requested before the media queue existed. Each early request overwrites the
     * previous one, and the latest is applied once, when downloadingMedia becomes true.
     */
    private Collection<String> prerunPrioritizedChecksums;

    /**
     * Passed unchanged to every sub-job.
     */
    private final boolean backgroundCall;
    /**
     * Gates both the media phase and marking the issue offline-available.
     */
    private final boolean downloadMedia;
    private final Callback callback;
    /**
     * The stage task that was started last; the fail strategy logs it.
     */
    private Task currentTask = null;

    /**
     * Maps spread position to its replica image checksums. Positions from the main issue and from
     * inserted issues share the same keys, so images of different issues at the same position end
     * up in one list.
     */
    private final SparseArray<List<String>> spreadPosToChecksumMap = new SparseArray<>();
    /**
     * Maps article or section id to a checksum. put overwrites, so only the last media of each id
     * stays: for article 12 with media a then b, the entry is 12 -> b.
     */
    private final SparseArray<String> partIdToChecksumMap = new SparseArray<>();
    /**
     * Holds the first queued job that lists a checksum. It is filled under the lock before
     * downloadingMedia is set.
     */
    private final Map<String, DownloadMediaJob> checksumToJobMap = new HashMap<>();
    /**
     * Queue of media jobs guarded by this. nextMediaJob takes from its head, and
     * prioritizeMediaJobs replaces it with a reordered list.
     */
    private List<DownloadMediaJob> mediaJobs = new LinkedList<>();
    /**
     * Switches prioritizeMediaJobs from storing a request to reordering the queue.
     */
    private boolean downloadingMedia = false;

    public FetchCompleteIssueJob(IssueIdentifier issueId, boolean backgroundCall, boolean downloadMedia,
                                 Callback callback) {
        // The base class gets the callback's restart as its restart action.
        super(issueId, callback::restart);
        this.backgroundCall = backgroundCall;
        this.downloadMedia = downloadMedia;
        this.callback = callback;
    }

    /**
     * Execute the fetch job.
     */
    @Override
    public void run() {
        // completed becomes true only when control reaches the end of the try block. failed is set
        // only by an exception, so an early return leaves both false. A stopped early return then
        // gives setSuccess false, while a failed access check, which is not a stop, gives it true.
        boolean completed = false;
        boolean failed = false;
        try {
            // On this return the finally block still posts the fetched event and removes the job.
            if (!checkAccessForIssue()) {
                if (callback != null) {
                    callback.hideProgressBar();
                }
                return;
            }
            // Null when the fetch job delivered no issue; the run then ends.
            Issue issue = fetchMainIssue();
            if (isStopped() || issue == null) {
                return;
            }
            // Must run before the next lines, which read the inserted issues that this call stores
            // on the main issue.
            fetchInsertIssues(issue);
            if (isStopped()) {
                return;
            }

            // The main issue comes first and inserts follow; every later stage walks this order.
            List<Issue> allIssues = new ArrayList<>();
            allIssues.add(issue);
            allIssues.addAll(issue.getInsertedIssues());

            fetchArticles(allIssues);
            if (isStopped()) {
                return;
            }
            for (Issue aIssue : allIssues) {
                if (isStopped()) {
                    return;
                }

                // Captured so that each entry is recorded under the issue its media belongs to,
                // not under the main issue.
                final IssueIdentifier id = aIssue.getIdentifier();
                // Each replica image is added to the progress record with its size cast to int,
                // and its checksum is appended to the list for that spread position.
                iterateReplicaPages(aIssue, new ReplicaPageMediaCallback() {
                    @Override
                    public void onMedia(ReplicaSpread replicaSpread, ReplicaPage replicaPage, Media image) {
                        getProgressRecord().addMediaEntry(id, image.getChecksum(), (int) image.getSize());
                        int spreadPos = aIssue.getReplicaSpreadPosition(replicaSpread);
                        List<String> spreadChecksum = spreadPosToChecksumMap.get(spreadPos);
                        if (spreadChecksum == null) {
                            spreadChecksum = new ArrayList<>();
                            spreadPosToChecksumMap.put(spreadPos, spreadChecksum);
                        }
                        spreadChecksum.add(image.getChecksum());
                    }
                });
                // Every article or section media is recorded, and the id-to-checksum map keeps the
                // last one per id.
                iterateArticleMedia(aIssue, (articleId, mediaList) -> {
                    for (Media media : mediaList) {
                        getProgressRecord().addMediaEntry(id, media.getChecksum(), (int) media.getSize());
                        partIdToChecksumMap.put(articleId, media.getChecksum());
                    }
                });

                // Schema entries are recorded with a fixed size of 256 rather than a measured
                // size.
                for (String checksum : DownloadDocumentSchemasJob.collectSchemas(aIssue)) {
                    getProgressRecord().addMediaEntry(id, checksum, 256);
                }
            }

            // In replica mode the issue is reported ready as soon as registration is done, before
            // schemas and templates are fetched.
            if (issue.getReadingMode() == ReadingMode.REPLICA && callback != null) {
                callback.onIssueReady(issue);
            }

            fetchDocumentSchemas(allIssues);
            if (isStopped()) {
                return;
            }

            fetchTemplates(allIssues);
            if (isStopped()) {
                return;
            }

            // Reading modes other than REPLICA and HTML never trigger onIssueReady.
            if (issue.getReadingMode() == ReadingMode.HTML && callback != null) {
                callback.onIssueReady(issue);
            }

            if (downloadMedia) {
                SparseArray<List<IssueMediaInfo>> articleMedia = collectArticleMedia(allIssues);
                List<DownloadArticleMediaJob> articleJobs =
                            createArticleMediaJobs(getProgressRecord(), articleMedia);
                // One batch per replica spread that has at least one image.
                List<List<IssueMediaInfo>> replicaBatches = collectReplicaMedia(allIssues);
                List<DownloadIssueMediaJob> replicaJobs =
                        createReplicaMediaJobs(getProgressRecord(), replicaBatches);

                // In HTML mode, download articles first, then pages. In replica mode vice versa.
                synchronized (this) {
                    // Any other reading mode queues no jobs, so the loop below ends at once and
                    // the run still counts as completed.
                    switch(issue.getReadingMode()) {
                        case REPLICA:
                            mediaJobs.addAll(replicaJobs);
                            mediaJobs.addAll(articleJobs);
                            break;
                        case HTML:
                            mediaJobs.addAll(articleJobs);
                            mediaJobs.addAll(replicaJobs);
                            break;
                        default:
                            break;
                    }

                    // The first job in queue order claims a checksum. In replica mode a checksum
                    // shared by a page and an article therefore maps to the replica job.
                    for (DownloadMediaJob job : mediaJobs) {
                        for (MediaInfo mediaInfo : job.getMediaList()) {
                            if (!checksumToJobMap.containsKey(mediaInfo.mediaChecksum)) {
                                checksumToJobMap.put(mediaInfo.mediaChecksum, job);
                            }
                        }
                    }

                    // Set under the lock, so a prioritize call from now on reorders the queue
                    // instead of storing its request.
                    downloadingMedia = true;

                    // If any prioritization was done before this point, apply it now.
                    if (prerunPrioritizedChecksums != null && !prerunPrioritizedChecksums.isEmpty()) {
                        prioritizeMediaJobs(prerunPrioritizedChecksums);
                    }
                }

                // Jobs run outside the lock, so prioritization can reorder the remaining queue
                // during a download. The job is taken before the stop check, so a job taken just
                // as a stop happens is dropped without running.
                DownloadMediaJob job;
                while ((job = nextMediaJob()) != null && !isStopped()) {
                    job.run();
                }
            }
            completed = true;

        } catch (Exception e) {
            // The exception is logged and recorded but not rethrown.
            Log.w(TAG, Log.getStackTraceString(e));
            failed = true;
        } finally {
            // With media downloading enabled, the issue is marked as downloaded and available
            // offline only when the job ran to the end without a stop.
            if (downloadMedia && completed && !isStopped()) {
                // Mark the issue as downloaded and available offline.
                IssueInfoCache
                        .getWriter(getIssueIdentifier())
                        .setMediaDownloaded(true)
                        .setAvailableOffline(true)
                        .setDownloadedDate(new DateTime())
                        .commit();
            }

            // The rest of this block runs for success, stop, failure and early return alike.
            getProgressRecord().setAllFetched();
            IssueDownloadService.removeJob(this);
            IssueFetchedEvent.post(getIssueIdentifier());
            // Success requires both no exception and no stop.
            setSuccess(!failed && !isStopped());
            // UI work goes to the main thread: the start page's progress dialog is hidden if that
            // activity is current, then onDownloaded is called.
            Dispatch.async.main(() -> {
                Activity activity = SyneniaReaderApplication.getCurrentActivity();
                if (activity instanceof StartPageActivity) {
                    ((StartPageActivity) activity).hideProgressDialog();
                }
                if (callback != null) {
                    callback.onDownloaded();
                }
            });
        }
    }

    @Override
    public FailStrategy createFailStrategy() {
        // A network failure posts the no-internet event even when the download record is already
        // gone. Otherwise the issue loses offline availability, the job is removed, onFail is
        // called, and stop() makes the remaining stages of run() return early. run()'s finally
        // block also calls removeJob.
        return cause -> {
            // Compared by identity with the library's constant.
            if (cause == JSONRPC2SessionException.NETWORK_EXCEPTION) {
                EventBus.getDefault().post(NoInternetConnectionEvent.autoDetermineCause());
            }

            // Nothing more to do if the download record is already gone.
            if (IssueDownloadService.getRecord(getIssueIdentifier()) == null) {
                return;
            }

            Log.e(TAG, "Tasks failed: " + currentTask);
            IssueInfoCache
                    .getWriter(getIssueIdentifier())
                    .setAvailableOffline(false)
                    .commit();

            IssueDownloadService.removeJob(this);

            if (callback != null) {
                callback.onFail();
            }

            stop();
            EventBus.getDefault().post(new IssueFetchFailedEvent(getIssueIdentifier()));
        };
    }

    /**
     * Runs one thumbnail task per insert issue in order. A null task is still stored in
     * currentTask and is skipped.
     */
    private void downloadInsertIssueThumbnails(Issue issue) {
        for (InsertIssue insertIssue : issue.getInsertIssues()) {
            if (isStopped()) {
                return;
            }
            Task task = ThumbnailFetchService.createDownloadTask(insertIssue.getIssueIdentifier());
            currentTask = task;
            if (task == null) {
                continue;
            }
            task.run();
        }
    }

    /**
     * Runs one FetchArticlesJob per issue, one after another, with a shared progress record and
     * fail strategy; replies are ignored.
     */
    private void fetchArticles(List<Issue> allIssues) {
        for (Issue issue : allIssues) {
            if (isStopped()) {
                return;
            }
            currentTask = new FetchArticlesJob(
                    issue,
                    getProgressRecord(),
                    this::restart,
                    reply -> { },
                    getFailStrategy(),
                    backgroundCall);
            currentTask.run();
        }
    }

    /**
     * Same pattern as fetchArticles, using DownloadDocumentSchemasJob.
     */
    private void fetchDocumentSchemas(List<Issue> allIssues) {
        for (Issue issue : allIssues) {
            if (isStopped()) {
                return;
            }
            currentTask = new DownloadDocumentSchemasJob(
                    issue,
                    getProgressRecord(),
                    this::restart,
                            reply -> { },
                    getFailStrategy(),
                    backgroundCall);
            currentTask.run();
        }
    }

    /** Will set inserted issues on mainIssue. */
    private void fetchInsertIssues(Issue mainIssue) {
        // Collects fetched issues in reply order. If a stop interrupts the loop, setInsertedIssues
        // is not called, and run() returns on its own stop check.
        List<Issue> insertedIssues = new ArrayList<>();
        for (InsertIssue insertIssue : mainIssue.getInsertIssues()) {
            if (isStopped()) {
                return;
            }
            currentTask = new FetchIssueJob(
                    insertIssue.getIssueIdentifier(),
                    getProgressRecord(),
                    this::restart,
                    insertedIssues::add,
                    getFailStrategy(),
                    backgroundCall);
            currentTask.run();
        }
        mainIssue.setInsertedIssues(insertedIssues);
    }

    private Issue fetchMainIssue() {
        // The one-element array lets the reply lambda store the issue. It is read right after
        // run() returns, so only a reply delivered during run() is seen; otherwise null is
        // returned.
        Issue[] issue = new Issue[1];

        currentTask = new FetchIssueJob(
                getIssueIdentifier(),
                getProgressRecord(),
                this::restart,
                fetchedIssue -> issue[0] = fetchedIssue,
                getFailStrategy(),
                backgroundCall);
        currentTask.run();
        return issue[0];
    }

    /**
     * Issues that need no templates are skipped. Each reply marks the text of that issue as
     * downloaded in the info cache.
     */
    private void fetchTemplates(List<Issue> issues) {
        for (Issue issue : issues) {
            if (isStopped()) {
                return;
            }
            if (!issue.requiresTemplates()) {
                continue;
            }
            currentTask = new FetchTemplatesJob(
                    issue,
                    getProgressRecord(),
                    this::restart,
                    reply -> IssueInfoCache
                            .getWriter(issue.getIdentifier())
                            .setTextDownloaded(true)
                            .commit(),
                    getFailStrategy(),
                    backgroundCall);
            currentTask.run();
        }
    }

    /**
     * Passed as the restart action to every stage job.
     */
    private void restart() {
        if (callback != null) {
            callback.restart();
        }
    }

    /**
     * Walks pages by position. An article page reports its own media plus its child articles'
     * media under the article id: article 5 with 2 media and one child with 1 gives 3 items for id
     * 5. A section page reports its media under the section id, so both kinds of id share one key
     * space.
     */
    private static void iterateArticleMedia(Issue issue, OnPageMediaListener listener) {
        Map<Integer, List<Article>> articleChildrenMap = issue.getArticleChildrenMap();
        List<Media> mediaList = new ArrayList<>();

        for (int i = 0; i < issue.getPageCount(); i++) {
            Page page = issue.getPageByPosition(i);
            if (page.isArticle()) {
                int articleId = page.getArticle().getId();

                // The same list is cleared and reused for each article, so listeners must copy
                // what they keep rather than hold the list.
                mediaList.clear();
                mediaList.addAll(page.getArticle().getMedia());

                if (articleChildrenMap.containsKey(articleId)) {
                    for (Article child : articleChildrenMap.get(articleId)) {
                        mediaList.addAll(child.getMedia());
                    }
                }

                listener.onPageMedia(articleId, mediaList);
            } else if (page.isSection()) {
                listener.onPageMedia(page.getSection().getId(), page.getSection().getMedia());
            }
        }
    }

    /**
     * onNewSpread and onEndSpread bracket each spread even when no page in it has an image; pages
     * without an image are skipped.
     */
    private static void iterateReplicaPages(Issue issue, ReplicaPageCallback callback) {
        for (ReplicaSpread spread : issue.getReplicaSpreads()) {
            callback.onNewSpread();
            for (ReplicaPage page : spread.getPages()) {
                Media image = page.getImageMedia();
                if (image != null) {
                    callback.onMedia(spread, page, image);
                }
            }
            callback.onEndSpread();
        }
    }

    /**
     * Deduplicates checksums per id with a set. checksumToMediaInfo keeps the last issue that
     * wrote a checksum, so media shared across issues carries the later issue's id.
     */
    private SparseArray<List<IssueMediaInfo>> collectArticleMedia(List<Issue> allIssues) {
        SparseArray<Set<String>> articleChecksumSet = new SparseArray<>();
        Map<String, IssueMediaInfo> checksumToMediaInfo = new HashMap<>();
        for (Issue issue : allIssues) {
            iterateArticleMedia(issue, (id, media) -> {
                Set<String> checksums = articleChecksumSet.get(id);
                if (checksums == null) {
                    checksums = new HashSet<>();
                    articleChecksumSet.put(id, checksums);
                }
                for (Media info : media) {
                    // Media with an empty checksum is logged with a stack trace and left out. An
                    // id whose media all lack checksums maps to an empty list.
                    if (info.getChecksum().isEmpty()) {
                        Log.w(TAG, "Article contains media with no checksum!",
                                new Exception());
                    } else {
                        checksums.add(info.getChecksum());
                        checksumToMediaInfo.put(info.getChecksum(),
                                new IssueMediaInfo(issue.getIdentifier(), info));
                    }
                }
            });
        }

        SparseArray<List<IssueMediaInfo>> articleMediaInfo = new SparseArray<>();
        for (int i = 0; i < articleChecksumSet.size(); i++) {
            int id = articleChecksumSet.keyAt(i);
            Set<String> checksums = articleChecksumSet.get(id);
            List<IssueMediaInfo> infoList = new ArrayList<>();
            // List order follows HashSet iteration, not page order.
            for (String checksum : checksums) {
                infoList.add(checksumToMediaInfo.get(checksum));
            }
            articleMediaInfo.put(id, infoList);
        }
        return articleMediaInfo;
    }

    /**
     * One job per id with at non-empty media. The job's issue id comes from the first info, and
     * the id is passed as a string.
     */
    private List<DownloadArticleMediaJob> createArticleMediaJobs(IssueProgressRecord progressRecord,
                                                                 SparseArray<List<IssueMediaInfo>> articleMedia) {
        List<DownloadArticleMediaJob> articleJobs = new ArrayList<>();
        for (int i = 0; i < articleMedia.size(); i++) {
            int articleId = articleMedia.keyAt(i);
            List<IssueMediaInfo> media = articleMedia.get(articleId);
            if (!media.isEmpty()) {
                IssueIdentifier id = media.get(0).issueId;
                articleJobs.add(new DownloadArticleMediaJob(id, "" + articleId, ArrayUtils.convert(media,
                        mediaInfo -> mediaInfo.mediaInfo), backgroundCall) {
                    @Override
                    public boolean mediaDownloaded(Media media) {
                        // Progress is updated and an event posted only when the base class reports
                        // a new download.
                        if (super.mediaDownloaded(media)) {
                            progressRecord.setMediaFetched(id, media.getChecksum());
                            MediaFetchedEvent.post(media, false);
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public void onMediaFetched(Media media, boolean cached) {
                        progressRecord.setMediaFetched(id, media.getChecksum());
                    }

                    @Override
                    public void onFailed(Throwable cause) {
                        Log.e(FetchCompleteIssueJob.TAG, "Article media download failed: " + Log.getStackTraceString(cause));
                    }

                    @Override
                    public void onDone() {
                        // Failed media fetches do not stop the issue job.
                    }
                });
            }
        }
        return articleJobs;
    }

    /**
     * Turns each spread that has images into one batch, so spreads holding 2, 0 and 1 images give
     * two batches of sizes 2 and 1. Because onEndSpread always starts a fresh list after storing
     * one, each spread begins with an empty batch. Each issue gets its own callback instance.
     */
    private List<List<IssueMediaInfo>> collectReplicaMedia(List<Issue> allIssues) {
        List<List<IssueMediaInfo>> array = new ArrayList<>();
        for (Issue issue : allIssues) {
            iterateReplicaPages(issue, new ReplicaPageCallback() {
                private List<IssueMediaInfo> batch = new ArrayList<>();

                @Override
                public void onNewSpread() {
                    if (!batch.isEmpty()) {
                        batch = new ArrayList<>();
                    }
                }

                @Override
                public void onEndSpread() {
                    if (!batch.isEmpty()) {
                        array.add(batch);
                        batch = new ArrayList<>();
                    }
                }

                @Override
                public void onMedia(ReplicaSpread spread, ReplicaPage page, Media mediaInfo) {
                    MediaInfo info = new MediaInfo(mediaInfo);
                    batch.add(new IssueMediaInfo(issue.getIdentifier(), info));
                }
            });
        }
        return array;
    }

    /**
     * One download job per non-empty batch, keyed by the title of the first entry's issue. Every
     * checksum targets that issue's media directory.
     */
    private List<DownloadIssueMediaJob> createReplicaMediaJobs(IssueProgressRecord progressRecord,
                                                               List<List<IssueMediaInfo>> replicaMedia) {
        List<DownloadIssueMediaJob> replicaJobs = new ArrayList<>();
        for (List<IssueMediaInfo> media : replicaMedia) {
            if (!media.isEmpty()) {
                IssueIdentifier id = media.get(0).issueId;
                replicaJobs.add(new DownloadIssueMediaJob(id.getTitleId(), 0, backgroundCall, media, new DownloadIssueMediaJob.Adapter() {
                    @Override
                    public String getTargetPath(String mediaChecksum) {
                        return StorageUtils.getMediaDir(id);
                    }

                    @Override
                    public void onMediaCompleted(Media media, boolean downloaded) {
                    }

                    @Override
                    public void onJobFinished() {
                    }

                    @Override
                    public void onMediaDownloaded(Media media) {
                        // Only real downloads update progress and post an event; onMediaCompleted
                        // does nothing here.
                        progressRecord.setMediaFetched(id, media.getChecksum());
                        MediaFetchedEvent.post(media, false);
                    }
                }));
            }
        }
        return replicaJobs;
    }

    /**
     * Take the next Job from {@link #mediaJobs}, removing it at the same time.
     *
     * @return The next job, if such exists, otherwise null.
     */
    private synchronized DownloadMediaJob nextMediaJob() {
        // Returns null on an empty queue, which ends the run loop.
        if (mediaJobs.isEmpty()) {
            return null;
        } else {
            return mediaJobs.remove(0);
        }
    }

    /**
     * Move the job containing media with the provided checksum to the earliest position in
     * {@link #mediaJobs}, or if not started, remember the request.
     *
     * @param checksums The checksums to prioritize. Will have no
     *                  effect if null.
     */
    public synchronized void prioritizeMediaJobs(Collection<String> checksums) {
        // Before the queue exists, the request is only stored. After that, jobs for known
        // checksums move to the front in the order the checksums are iterated, and unknown
        // checksums are skipped. For queue [A,B,C,D] with checksums mapping to D then B, the
        // result is [D,B,A,C].
        if (checksums == null) {
            return;
        }
        if (!downloadingMedia) {
            prerunPrioritizedChecksums = checksums;
            return;
        }

        List<DownloadMediaJob> prioritized = new ArrayList<>();
        for (String checksum : checksums) {
            DownloadMediaJob prioritizedJob = checksumToJobMap.get(checksum);
            if (prioritizedJob == null) {
                continue;
            }
            prioritized.add(prioritizedJob);
            mediaJobs.remove(prioritizedJob);
        }
        prioritized.addAll(mediaJobs);
        mediaJobs = prioritized;
    }

    /**
     * Prioritizes the download of the media of the given articles.
     *
     * @param partIds The part IDs of the articles to prioritize.
     */
    public synchronized void prioritizeArticleJobs(Collection<Integer> partIds) {
        // Each part id yields at most one checksum, the last one recorded for it, and unknown ids
        // are skipped. An empty result before media starts replaces any earlier stored request and
        // is never applied, because of the isEmpty check in run().
        Set<String> checksums = new HashSet<>();
        for (int id : partIds) {
            String checksum = partIdToChecksumMap.get(id);
            if (checksum == null) {
                continue;
            }
            checksums.add(checksum);
        }
        prioritizeMediaJobs(checksums);
    }

    /**
     * Prioritizes the download of the media of the given replica spread.
     *
     * @param spreadIndex The current spread index.
     */
    public synchronized void prioritizeReplicaSpread(int spreadIndex) {
        // An unregistered spread index prioritizes nothing. The nested call re-enters the same
        // lock, which Java allows.
        List<String> spreadChecksums = spreadPosToChecksumMap.get(spreadIndex);
        if (spreadChecksums != null) {
            prioritizeMediaJobs(spreadChecksums);
        }
    }
}
