/*
 * Holds issue data and the desired issue order in two BehaviorSubjects. itemStream combines them
 * and re-emits the sorted list whenever either one changes, and bookmarkStream derives
 * deduplicated bookmarks from each emission. Every mutating method copies the current value,
 * builds a new list and pushes it with onNext, so subscribers always see fresh lists. The
 * synchronous getters apply the same sorting and derivation to the current values.
 */
package se.synenia.media.reader.screens.replicaoverview.adapter.items;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.utils.ArrayUtils;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

public class IssueDataManager {

    private BehaviorSubject<List<IssueData>>         itemSubject;
    public  Observable<List<IssueData>>              itemStream;
    private BehaviorSubject<List<IssueIdentifier>>   issueOrderSubject;
    public  Observable<List<Bookmark>>               bookmarkStream;

    public IssueDataManager() {
        // Both subjects start with empty lists. Because combineLatest waits for each source, these
        // defaults make itemStream emit an empty list as soon as it is subscribed.
        this.issueOrderSubject = BehaviorSubject.createDefault(new ArrayList<>());
        this.itemSubject = BehaviorSubject.createDefault(new ArrayList<>());

        this.itemStream = Observable.combineLatest(this.itemSubject.hide(), issueOrderSubject.hide(), this::sortData);
        this.bookmarkStream = itemStream.map(this::bookmarksFromItems);
    }

    /**
     * Keeps the first occurrence of each bookmark in sorted order, using Bookmark equality. For
     * example, ten spreads of one issue all named after the title yield a single bookmark.
     */
    private List<Bookmark> bookmarksFromItems(List<IssueData> issueData) {
        List<Bookmark> bookmarks = new ArrayList<>();
        for (IssueData data : issueData) {
            List<OverviewItem> items = data.getOverviewItems();
            for (OverviewItem item : items) {
                Bookmark bookmark = item.getBookmark();
                if (!bookmarks.contains(bookmark)) {
                    bookmarks.add(bookmark);
                }
            }
        }
        return bookmarks;
    }

    private boolean containsIssue(List<IssueData> data, IssueIdentifier identifier) {
        for (IssueData item : data) {
            if (item.issueIdentifier.equals(identifier)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the current value, because updateDataIfNew may add to the list and must not alter
     * what the subject holds.
     */
    private List<IssueData> getData() {
        return new ArrayList<>(itemSubject.getValue());
    }

    /**
     * Sorts by each issue's index in the order list. Issues not in the list get index -1 and move
     * to the front, and the stable sort keeps their relative order. For example, with order [B, A]
     * and data [A, C, B], the indices are A=1, C=-1, B=0, giving [C, B, A].
     */
    private List<IssueData> sortData(List<IssueData> data,
                                     List<IssueIdentifier> identifiers) {
        ArrayList<IssueData> workData = new ArrayList<>(data);
        Collections.sort(workData,
                (issueData1, issueData2) -> identifiers.indexOf(issueData1.issueIdentifier) -
                                            identifiers.indexOf(issueData2.issueIdentifier));
        return new ArrayList<>(workData);
    }

    /**
     * An issue already present is replaced only while its current entry is not loaded, so loaded
     * data is never overwritten here. Unknown issues are appended. The list passed in is modified
     * when appending.
     */
    private List<IssueData> updateDataIfNew(List<IssueData> currentData, IssueData newData) {
        if (containsIssue(currentData, newData.issueIdentifier)) {
            currentData = ArrayUtils.convert(currentData, data -> {
                if (!data.isLoaded() && data.issueIdentifier.equals(newData.issueIdentifier)) {
                    return newData;
                }
                return data;
            });
        }
        else {
            currentData.add(newData);
        }
        return currentData;
    }

    public void clear() {
        this.itemSubject.onNext(new ArrayList<>());
    }

    public List<Bookmark> getBookmarks() {
        List<IssueData> workData = getData();
        workData = sortData(workData, issueOrderSubject.getValue());
        return bookmarksFromItems(workData);
    }

    /**
     * Returns false both for issues that are not loaded and for issues not held at all.
     */
    public boolean isIssueLoaded(IssueIdentifier identifier) {
        for (IssueData data : getData()) {
            if (data.issueIdentifier.equals(identifier)) {
                return data.isLoaded();
            }
        }
        return false;
    }

    public void setData(List<IssueData> data) {
        this.itemSubject.onNext(new ArrayList<>(data));
    }

    /**
     * Updates only the matching issue. A spreadId of 0 acts as a wildcard for first-page items
     * only; spread items change only when their id equals spreadId exactly.
     */
    public void setLoadingIndicator(IssueIdentifier identifier, int spreadId, boolean isLoading) {
        List<IssueData> currentData = getData();
        List<IssueData> updatedData = ArrayUtils.convert(currentData, issueData -> {
            if (issueData.issueIdentifier.equals(identifier)) {
                List<OverviewItem> overviewItems = ArrayUtils.convert(
                        issueData.getOverviewItems(),
                        item -> {
                            if (item instanceof FirstPageItem) {
                                FirstPageItem firstPage = (FirstPageItem) item;
                                if (spreadId == firstPage.getSpreadId() || spreadId == 0) {
                                    return firstPage.setLoading(isLoading);
                                }
                            }
                            else if (item instanceof SpreadItem) {
                                SpreadItem spread = (SpreadItem) item;
                                if (spreadId == spread.getSpreadId()) {
                                    return spread.setLoading(isLoading);
                                }
                            }
                            return item;
                        }
                );
                return issueData.setSpreads(overviewItems);
            }
            return issueData;
        });
        this.itemSubject.onNext(updatedData);
    }

    /**
     * Merges all issues first and emits once, so subscribers see one update instead of one per
     * issue.
     */
    public void updateIssueData(List<IssueData> data) {
        List<IssueData> currentData = getData();
        for (IssueData issueData : data) {
            currentData = updateDataIfNew(currentData, issueData);
        }
        this.itemSubject.onNext(currentData);
    }

    public void updateIssueData(IssueData data) {
        List<IssueData> currentData = getData();
        currentData = updateDataIfNew(currentData, data);
        this.itemSubject.onNext(currentData);
    }

    public void updateOrder(List<IssueIdentifier> issueIdentifiers) {
        // Copies the caller's list so later changes to it do not alter the order.
        this.issueOrderSubject.onNext(new ArrayList<>(issueIdentifiers));
    }
}
