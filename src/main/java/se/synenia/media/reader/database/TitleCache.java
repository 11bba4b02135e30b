/*
 * Keeps a process-wide, lazily created cache of titles keyed by id and of title groups, filled
 * either from stored JSON by initialize or from background jobs by update. update starts a
 * FetchTitlesJob. Its offline or online result stores the titles, posts TitleListUpdatedEvent, and
 * then starts a FetchTitleGroupsJob in the matching mode with the same titles. The group result
 * replaces the cached groups, posts TitleGroupsUpdatedEvent and calls the caller's completion.
 * Every setTitles call also notifies the registered TitlesChangeListeners. No locking is used
 * around the instance, the map, the group list or the listener list.
 */
package se.synenia.media.reader.database;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.synenia.media.reader.event.AccessDeniedEvent;
import se.synenia.media.reader.job.FetchTitleGroupsJob;
import se.synenia.media.reader.job.FetchTitlesJob;
import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.model.TitleGroup;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.OneArgFunction;
import se.synenia.media.reader.utils.StorageUtils;
import se.synenia.media.reader.utils.TwoArgFunction;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;

/**
 * Caches information about Titles to avoid unnecessary fetching from web API etc.
 * Can avoid async calls by checking getTitles() which is empty until cache is filled.
 */
public class TitleCache {

    private static final String TAG = TitleCache.class.getSimpleName();

    /**
     * Created on the first getInstance call with a plain null check.
     */
    private static TitleCache instance;

    @SuppressLint("UseSparseArrays")
    private Map<Integer, Title> titles = new HashMap<>();
    /**
     * Replaced as a whole by initialize and by update's completion, never edited in place.
     */
    private List<TitleGroup> titleGroups = new ArrayList<>();

    private List<TitlesChangeListener> titlesChangeListeners = new ArrayList<>();

    private TitleCache() {
    }

    public static void addListener(TitlesChangeListener titlesChangeListener) {
        getInstance().titlesChangeListeners.add(titlesChangeListener);
    }

    private void fetchTitleGroups(List<Title> titles, FetchTitleGroupsJob.Mode mode,
                                  OneArgFunction<List<TitleGroup>> completion) {
        // The completion receives offline and online group results unchanged. On error it is not
        // called. An access-denied JSON-RPC error posts AccessDeniedEvent, an IOException is
        // logged, and other errors are dropped.
        Dispatch.async.bg(new FetchTitleGroupsJob(titles, mode) {
            @Override
            public void onError(Throwable error) {
                if (error instanceof JSONRPC2Error) {
                    JSONRPC2Error e = (JSONRPC2Error) error;
                    // -32002: access denied
                    if (e.getCode() == -32002) {
                        EventBus.getDefault().post(new AccessDeniedEvent(null, e.getMessage(), null));
                    }
                } else if (error instanceof IOException) {
                    Log.d("Error writing to file", error.toString());
                }
            }

            @Override
            public void onFetchedOffline(List<TitleGroup> titleGroups) {
                completion.apply(titleGroups);
            }

            @Override
            public void onFetchedOnline(List<TitleGroup> titleGroups) {
                completion.apply(titleGroups);
            }
        });
    }

    private void fetchTitlesAndGroups(boolean offlineMode, TwoArgFunction<List<Title>, List<TitleGroup>> completion) {
        Dispatch.async.bg(new FetchTitlesJob(offlineMode, false) {
            @Override
            public void onError(Throwable error) {
                if (error instanceof JSONRPC2Error) {
                    JSONRPC2Error e = (JSONRPC2Error) error;
                    // -32002: access denied
                    if (e.getCode() == -32002) {
                        EventBus.getDefault().post(new AccessDeniedEvent(null, e.getMessage(), null));
                    }
                } else if (error instanceof IOException) {
                    Log.d("Error writing to file", error.toString());
                }
            }

            @Override
            public void onFetchedOffline(List<Title> offlineTitles) {
                // The offline list is announced even when empty, but the cache is only updated
                // when it has titles. This keeps listeners from being called with an empty list.
                EventBus.getDefault().post(new TitleListUpdatedEvent(offlineTitles));
                if(!offlineTitles.isEmpty()) {
                    TitleCache.setTitles(offlineTitles);
                }
                // The groups are fetched offline-only for the same titles, so the completion pairs
                // matching data.
                fetchTitleGroups(
                        offlineTitles,
                        FetchTitleGroupsJob.Mode.offlineOnly,
                        titleGroups -> completion.apply(offlineTitles, titleGroups)
                );
            }

            @Override
            public void onFetchedOnline(List<Title> onlineTitles) {
                if(!onlineTitles.isEmpty()) {
                    TitleCache.setTitles(onlineTitles);
                    EventBus.getDefault().post(new TitleListUpdatedEvent(onlineTitles));
                }
                fetchTitleGroups(
                        onlineTitles,
                        FetchTitleGroupsJob.Mode.onlineOnly,
                        titleGroups -> completion.apply(onlineTitles, titleGroups));
            }
        });
    }

    /**
     * A null or empty filter, or one containing all, returns the cached list itself. Other filters
     * build a new list in cache order, keeping only groups whose type is in the filter.
     */
    public static List<TitleGroup> getGroups(List<TitleGroup.GroupType> groupTypes) {
        if (groupTypes == null || groupTypes.isEmpty() ||
                groupTypes.contains(TitleGroup.GroupType.all)) {
            return getInstance().titleGroups;
        } else {
            List<TitleGroup> filteredGroups = new ArrayList<>();
            for (TitleGroup titleGroup : getInstance().titleGroups) {
                if (groupTypes.contains(titleGroup.getGroupType())) {
                    filteredGroups.add(titleGroup);
                }
            }
            return filteredGroups;
        }
    }

    private static TitleCache getInstance() {
        if (instance == null) {
            instance = new TitleCache();
        }
        return instance;
    }

    public static Title getTitle(int titleId) {
        return getInstance().titles.get(titleId);
    }

    public static List<Integer> getTitleIds() {
        // A copy, so callers can change it without touching the cache.
        return new ArrayList<>(getInstance().titles.keySet());
    }

    public static Map<Integer, Title> getTitles() {
        return getInstance().titles;
    }

    public static void initialize() {
        TitleCache cache = getInstance();
        try {
            // Titles are loaded first because the groups are built from cache.titles values. Each
            // load has its own catch, so a bad titles file still lets the groups load.
            String jsonTitleList = StorageUtils.loadTitlesList();
            if (jsonTitleList != null && !jsonTitleList.isEmpty()) {
                setTitles(Title.readJsonList(jsonTitleList));
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString(), e);
        }

        try {
            String jsonTitleGroupList = StorageUtils.loadTitleGroupList();
            if (jsonTitleGroupList != null && !jsonTitleGroupList.isEmpty()) {
                cache.titleGroups = TitleGroup.readJsonList(jsonTitleGroupList,
                        new ArrayList<>(cache.titles.values()));
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString(), e);
        }
    }

    public static void removeListener(TitlesChangeListener titlesChangeListener) {
        getInstance().titlesChangeListeners.remove(titlesChangeListener);
    }

    /**
     * Sets whole and partial list of titles
     */
    public static void setTitles(List<Title> titleList) {
        // Merges by id: existing ids are replaced and absent ones kept. Listeners receive only the
        // given list, not the merged map.
        TitleCache cache = getInstance();
        for (Title title : titleList) {
            cache.titles.put(title.getId(), title);
        }
        // Give listener's onTitlesChanged the new incomplete list.
        for (TitlesChangeListener listener : cache.titlesChangeListeners) {
            // A failing listener is logged so the remaining listeners still run.
            try {
                listener.onTitlesChanged(titleList);
            } catch (Exception e) {
                Log.e(TAG, "onTitlesChanged failed", e);
            }
        }
    }

    public static void update(boolean offlineMode, TwoArgFunction<List<Title>, List<TitleGroup>> completion) {
        TitleCache cache = getInstance();

        // Call fetchTitles with our mode offline param and pass our own completion handler to
        // populate cache, then pass that handler's input to given completion.
        cache.fetchTitlesAndGroups(offlineMode, (titles, titleGroups) -> {
            // The groups are replaced before the event is posted, so subscribers calling getGroups
            // see the new list.
            cache.titleGroups = titleGroups;
            EventBus.getDefault().post(new TitleGroupsUpdatedEvent());
            completion.apply(titles, titleGroups);
        });
    }

    /**
     * A listener class for receiving information about when new Titles have been received.
     */
    public interface TitlesChangeListener {
        void onTitlesChanged(List<Title> titleList);
    }
}
