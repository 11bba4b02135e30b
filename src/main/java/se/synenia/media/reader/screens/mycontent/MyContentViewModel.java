/*
 * Builds the data behind the downloaded-issues screen and carries out its click actions. One
 * shared stream combines the downloaded issues, the set of open issues and the download statuses,
 * sorts the issues newest-download first and converts them to adapter items. Two public streams
 * derive from it on the IO scheduler and deliver on the main thread: a flag for whether any items
 * exist, and the item list with a count header prepended. The click handlers act only on issue
 * items and forward them to the issue manager or the issue download service.
 */
package se.synenia.media.reader.screens.mycontent;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import com.jakewharton.rx3.ReplayingShare;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.issuemanager.IssueManager;
import se.synenia.media.reader.issuemanager.SyneniaIssueManager;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.net.apiRequestHandle.ApiRequestHandler;
import se.synenia.media.reader.screens.archive.adapter.ArchiveAdapterItemConverter;
import se.synenia.media.reader.screens.archive.adapter.items.ArchiveAdapterItem;
import se.synenia.media.reader.screens.archive.adapter.items.HeaderArchiveItem;
import se.synenia.media.reader.screens.archive.adapter.items.IssueArchiveItem;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.media.reader.utils.ArrayUtils;
import se.synenia.media.reader.utils.AutoDisposeViewModel;
import se.synenia.media.reader.utils.analytics.Analytics;

import autodispose2.lifecycle.LifecycleScopes;
import io.reactivex.rxjava3.core.CompletableSource;

public class MyContentViewModel extends AutoDisposeViewModel {
    private final IssueManager issueManager = SyneniaIssueManager.getInstance();
    private final ArchiveAdapterItemConverter itemConverter = new ArchiveAdapterItemConverter();

    /**
     * combineLatest emits only after each of the three sources has emitted once, then again
     * whenever any of them emits; ReplayingShare shares one upstream subscription and replays the
     * latest list to new subscribers.
     */
    private final Observable<List<ArchiveAdapterItem>> downloadedIssueStream =
            Observable.combineLatest(issueManager.downloadedIssuesStream(),
                    issueManager.issuesOpeningFlow(),
                    issueManager.getIssueDownloadStatusFlow(),
                    (List<IssueInfo> issues, Set openIssues, Map downloadStatuses) ->
                            ArrayUtils.convert(
                                    MyContentIssueInfoSorter.sortIssuesOnDownloadDate(issues),
                                    issue -> itemConverter.issueInfoToAdapterItem(issue, openIssues, downloadStatuses)))
                    .compose(ReplayingShare.instance());

    @SuppressWarnings({ "CodeBlock2Expr", "Convert2MethodRef" })
    public Observable<Boolean> showDownloadsStream = downloadedIssueStream.map(items -> !items.isEmpty())
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

    @SuppressWarnings({ "CodeBlock2Expr", "Convert2MethodRef" })
    public Observable<List<ArchiveAdapterItem>> itemsStream = downloadedIssueStream
            .map(issues -> {
                Resources resources = SyneniaReaderApplication.getContext().getResources();

                // Copies the list so adding the header does not change the shared list that is
                // replayed to other subscribers.
                List<ArchiveAdapterItem> result = new ArrayList<>(issues);
                // The size is read before the header is added; with 3 issues the plural gets
                // quantity 3 and the list becomes 4 items.
                result.add(0, new HeaderArchiveItem(resources.getQuantityString(R.plurals.x_downloaded_publications_plural, result.size(), result.size())));
                return result;
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

    public void deleteItemClicked(ArchiveAdapterItem item) {
        // Header and other non-issue items are ignored, as in the two handlers below.
        if (item instanceof IssueArchiveItem) {
            IssueArchiveItem issueItem = (IssueArchiveItem) item;
            issueManager.deleteDownloadedIssue(issueItem.getIssueIdentifier());
        }
    }

    public void downloadItemClicked(ArchiveAdapterItem item) {
        if (item instanceof IssueArchiveItem) {
            IssueArchiveItem issueItem = (IssueArchiveItem) item;
            issueManager.downloadIssue(issueItem.getIssueIdentifier());
        }
    }

    public void itemClicked(ArchiveAdapterItem item) {
        if (item instanceof IssueArchiveItem) {
            openIssueClicked(((IssueArchiveItem) item).getIssueIdentifier());
        }
    }

    @Override
    public CompletableSource requestScope() {
        // Ties subscriptions made with this scope to this ViewModel's lifecycle through
        // LifecycleScopes.
        return LifecycleScopes.resolveScopeFromLifecycle(this);
    }

    public void openIssueClicked(IssueIdentifier issueIdentifier) {
        // Sends "mycontent" for both analytics labels before the open request.
        Analytics.sendIssueOpen(SyneniaReaderApplication.getContext(), issueIdentifier,
                "mycontent", "mycontent");

        // The open call is wrapped in a lambda and handed to ApiRequestHandler.postRequest instead
        // of running here.
        ApiRequestHandler.postRequest(() -> IssueDownloadService.forIssue(issueIdentifier).open());
    }

}
