/*
 * Tracks whether a user is logged in by checking the stored token, clears that state on logout,
 * and starts background login jobs. Logout clears the token and user in one preference write,
 * marks the app configuration cache stale, and only if a token was present calls
 * notifyUserTokenChanged. That method queues work on the API request handler: it clears the cached
 * context token, marks configuration stale again and reloads titles. The reload blocks that queued
 * task until the titles have loaded.
 */
package se.synenia.media.reader.usermanager;

import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.api.rest.ContextTokenFetcher;
import se.synenia.media.reader.appconfigurationmanager.AppConfigurationManager;
import se.synenia.media.reader.event.UserTokenUpdatedEvent;
import se.synenia.media.reader.job.AuthenticateUserJob;
import se.synenia.media.reader.model.User;
import se.synenia.media.reader.net.apiRequestHandle.ApiRequestHandler;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.titlemanager.TitleManager;
import se.synenia.media.reader.titlemanager.TitleManagerImpl;
import se.synenia.media.reader.utils.OneArgFunction;
import se.synenia.media.reader.utils.Preferences;

public class UserManager {

    private final AppConfigurationManager appConfigurationManager = AppConfigurationManager.getInstance();
    private final TitleManager titleManager = TitleManagerImpl.getInstance();

    /**
     * Logged in means the stored token is non-empty; logout writes the empty string, so that is
     * the logged-out state.
     */
    public boolean isLoggedIn() {
        return !Preferences.getToken().isEmpty();
    }

    public void logout(boolean broadcastUserTokenChanged) {
        boolean wasLoggedIn = isLoggedIn();

        // The begin and end calls bracket both writes, so the token and user are reset together.
        Preferences.beginWriting();
        Preferences.setToken("");
        Preferences.setUser(new User());
        Preferences.endWriting();

        AppConfigurationManager.getInstance().setCacheAsStale();

        // Only a real change from logged in to logged out sends notifications, so calling logout
        // while already logged out does nothing beyond clearing preferences and the cache.
        boolean tokenChanged = wasLoggedIn;
        if (tokenChanged) {
            notifyUserTokenChanged();

            if (broadcastUserTokenChanged) {
                EventBus.getDefault().post(new UserTokenUpdatedEvent(""));
            }
        }
    }

    public void notifyUserTokenChanged() {
        ApiRequestHandler.postRequest(() -> {
            ContextTokenFetcher.clear(SyneniaReaderApplication.getContext());
            appConfigurationManager.setCacheAsStale();
            // blockingSubscribe holds this queued request until the title reload completes or
            // fails.
            titleManager.loadTitles().blockingSubscribe();
        });
    }

    public void startLoginFlow(String username, String password, boolean isRemember, OneArgFunction<Integer> onFail) {
        Dispatch.async.bg(new AuthenticateUserJob(username, password, isRemember, onFail));
    }
}
