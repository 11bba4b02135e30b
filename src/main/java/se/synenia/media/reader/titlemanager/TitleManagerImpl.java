/*
 * Keeps the title list and the user's chosen title in step across the remote TitleApi, the static
 * TitleCache and TitleStorage, and exposes them as RxJava streams. titlesFlow emits the cached
 * titles, sorted, on subscribe and on each cache change; the other streams filter or test those
 * lists. requestTitles and setUserTitle write non-null response data into the cache and storage,
 * and only setUserTitle saves the choice and prunes offline downloads. A stored choice that the
 * cache no longer offers as user-preferable reads back as NotSelected.
 */
package se.synenia.media.reader.titlemanager;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import se.synenia.media.reader.automaticdownloadmanager.AutomaticDownloadManager;
import se.synenia.media.reader.database.TitleCache;
import se.synenia.media.reader.database.TitleListUpdatedEvent;
import se.synenia.media.reader.event.AccessDeniedEvent;
import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.net.ApiResponse;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.titlemanager.api.TitleApi;
import se.synenia.media.reader.titlemanager.model.UserTitleSelection;
import se.synenia.media.reader.titlemanager.storage.TitleStorage;
import se.synenia.media.reader.utils.StorageUtils;
import se.synenia.media.reader.utils.TitleUtils;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class TitleManagerImpl implements TitleManager
{
    private static final String TAG = TitleManagerImpl.class.getSimpleName();
    /**
     * Created lazily by getInstance with the private constructor, so its collaborators stay null
     * until setup is called.
     */
    private static TitleManagerImpl instance;

    private TitleStorage storage;
    private TitleApi api;
    private AutomaticDownloadManager automaticDownloadManager;

    /**
     * A cold stream in which each subscriber registers its own cache listener, and disposing the
     * subscription removes that listener. The first list is emitted only when the cache is not
     * empty.
     */
    private final Observable<List<Title>> titlesFlow = Observable.create(emitter -> {
        if (!emitter.isDisposed()) {
            // Copies the cache values into a new list before sorting, so the cache's own
            // collection is not reordered.
            List<Title> titles = new ArrayList<>(TitleCache.getTitles().values());
            if (!titles.isEmpty()) {
                TitleUtils.sortTitles(titles);
                emitter.onNext(titles);
            }
        }

        // Sorts the list the cache passes in and emits that same list.
        TitleCache.TitlesChangeListener titlesListener = titles -> {
            if (!emitter.isDisposed()) {
                TitleUtils.sortTitles(titles);
                emitter.onNext(titles);
            }
        };

        TitleCache.addListener(titlesListener);

        emitter.setCancellable(() -> TitleCache.removeListener(titlesListener));
    });

    private TitleManagerImpl() {}

    /**
     * Both public constructors set the same three collaborators; only the order of the parameters
     * differs.
     */
    public TitleManagerImpl(final TitleStorage storage, final TitleApi api, AutomaticDownloadManager automaticDownloadManager)
    {
        this.storage = storage;
        this.api = api;
        this.automaticDownloadManager = automaticDownloadManager;
    }

    public TitleManagerImpl(final TitleStorage storage, AutomaticDownloadManager automaticDownloadManager, final TitleApi api)
    {
        this.storage = storage;
        this.automaticDownloadManager = automaticDownloadManager;
        this.api = api;
    }

    //If title in local storage not is actually in api responses. It should be assumed Not selected.
    private UserTitleSelection filterInvalidSelections(UserTitleSelection input) {
        // For example, a stored SelectedTitle with titleId 7 becomes NotSelected if the cache has
        // no title 7 or title 7 is not a user-preferred option. Before the cache is filled, every
        // selection reads back as NotSelected. NotSelected passes through unchanged.
        UserTitleSelection output = input;
        if (input instanceof UserTitleSelection.SelectedTitle) {
            final Title userSelectedTitle = TitleCache.getTitle(
                    ((UserTitleSelection.SelectedTitle)input).titleId);
            if ((userSelectedTitle == null) || !userSelectedTitle.isUserPreferredOption()) {
                output = new UserTitleSelection.NotSelected();
            }
        }
        return output;
    }

    public static synchronized TitleManagerImpl getInstance()
    {
        if (instance == null) {
            instance = new TitleManagerImpl();
        }
        return instance;
    }

    /**
     * Resets only the stored choice; cached and stored titles remain.
     */
    @Override
    public void clearData()
    {
        storage.setUserTitle(new UserTitleSelection.NotSelected());
    }

    @Override
    public UserTitleSelection getUserTitle()
    {
        return filterInvalidSelections(storage.getUserTitle());
    }

    /**
     * Requests titles for the filtered choice, so a stale stored choice is sent as NotSelected.
     */
    public Observable<ApiResponse<List<Title>>> loadTitles()
    {
        return requestTitles(getUserTitle());
    }

    @Override
    public Observable<List<Title>> observeTitles() {
        return titlesFlow;
    }

    /**
     * Builds a new list for each emission and keeps the sorted order. If no title qualifies, it
     * emits an empty list.
     */
    @Override
    public Observable<List<Title>> observeUserPreferredTitleOptions() {
        return observeTitles().map(titles -> {
            List<Title> userPreferred = new ArrayList<>();
            Iterator iterator = titles.iterator();

            while(iterator.hasNext()) {
                Title title = (Title)iterator.next();
                if (title.isUserPreferredOption()) {
                    userPreferred.add(title);
                }
            }

            return userPreferred;
        });
    }

    /**
     * Filters again on each stored change, against the cache as it is at that moment.
     */
    @Override
    public Observable<UserTitleSelection> observeUserTitle() {
        return storage.observeUserTitle().map(this::filterInvalidSelections);
    }

    /**
     * Subscribes on the io scheduler. The side effects run only for responses with non-null data,
     * and errors still reach the subscriber after doOnError.
     */
    public Observable<ApiResponse<List<Title>>> requestTitles(UserTitleSelection userTitleSelection)
    {
        return this.api.requestTitlesObservable(userTitleSelection)
                .doOnNext(response -> {
                    List<Title> titles = response.getData();

                    if (titles != null) {
                        // Titles go to the cache and to storage only on success with non-null
                        // data, and are announced as TitleCache.update does. The selection is not
                        // saved here.
                        TitleCache.setTitles(titles);
                        StorageUtils.saveTitleList(titles);
                        EventBus.getDefault().post(new TitleListUpdatedEvent(titles));
                    }
                })
                .doOnError(error -> {
                    // Only a JSON-RPC error with code -32002 posts an AccessDeniedEvent; other
                    // JSON-RPC errors only propagate.
                    if (error instanceof JSONRPC2Error) {
                        JSONRPC2Error clientError = (JSONRPC2Error) error;
                        if (clientError.getCode() == -32002) {
                            EventBus.getDefault().post(new AccessDeniedEvent(null, error.getMessage(), null));
                        }
                    } else if (error instanceof IOException) {
                        Log.e(TAG, "Error writing to file", error);
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Adds no subscribeOn, so it runs on the subscriber's scheduler. Order: save the list, save
     * the choice, prune offline titles, register downloads, then update the cache.
     */
    public Observable<ApiResponse<List<Title>>> setUserTitle(final UserTitleSelection userTitle)
    {
        return api.requestTitlesObservable(userTitle).doOnNext(apiResponse -> {
            List<Title> titles = apiResponse.getData();
            if (titles != null) {
                storage.saveTitleList(titles);
                storage.setUserTitle(userTitle);

                AutomaticDownloadManager automaticDownload = automaticDownloadManager;
                Set<Integer> offlineTitles = automaticDownload.getOfflineTitles();

                // Removes only the ids of response titles that are not visible in automatic
                // downloads. For example, offline {1,2,3} with response titles 2 (not visible) and
                // 4 gives {1,3}.
                for (Title title : titles) {
                    if (!title.isVisibleInAutomaticDownloads())
                        offlineTitles.remove(title.getId());
                }
                automaticDownload.registerAutomaticDownload(offlineTitles);

                // Make sure the in memory titles cache is updated so it matches storage.
                TitleCache.setTitles(titles);
            }
        });
    }

    /**
     * Must run before the getInstance object is used; otherwise its methods reach null
     * collaborators.
     */
    public void setup(final TitleStorage storage, final AutomaticDownloadManager automaticDownloadManager, final TitleApi api) {
        this.storage = storage;
        this.automaticDownloadManager = automaticDownloadManager;
        this.api = api;
    }

    @Override
    public Observable<Boolean> supportsUserSelectedTitle() {
        // distinctUntilChanged() keeps only changes, so true or false is emitted again only when the
        // answer flips.
        return observeTitles().map(titles -> {
            // Stops at the first user-preferable title; an empty list yields false.
            for(Title title : titles) {
                if (title.isUserPreferredOption()) {
                    return true;
                }
            }
            return false;
        }).distinctUntilChanged();
    }
}
