/*
 * Reads and writes the app's settings and saved state as static calls over one private
 * SharedPreferences file named after the package. Simple values are stored as strings, ints, longs
 * and booleans. Lists, the user, the pending purchase and maps are stored as Gson JSON strings and
 * parsed again on each read. Each write through putString, putInt, putBoolean or putLong either
 * joins an open batch held in sEditor, which beginWriting starts and endWriting applies, or is
 * applied on its own at once. Many getters return a fixed default when the application instance is
 * not yet available.
 */
package se.synenia.media.reader.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.joda.time.LocalDate;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.model.AppConfig;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.User;
import se.synenia.media.reader.utils.billing.BillingModel;

/**
 * An API for getting and storing in preferences.
 */
public class Preferences {
    /**
     * Keys under which each value is stored. Renaming one leaves values already saved under the
     * old key unread, and reads then fall back to their defaults.
     */
    private static final String PREF_CURITY_SECRET                = "curity_secret";
    private static final String PREF_CURITY_ID                    = "curity_id";
    private static final String PREF_CURITY_REFRESH_TOKEN         = "curity_refresh_token";
    private static final String PREF_CURITY_EXPIRE_TIME           = "curity_expire_time";
    private static final String PREF_AUTHORIZATION_METHOD         = "authorization_method";
    private static final String PREF_USER                         = "user";
    private static final String PREF_TOKEN                        = "token";
    private static final String PREF_PENDING_ISSUE_ID             = "pending_issue_id";
    private static final String PREF_PENDING_TITLE_ID             = "pending_title_id";

    // UI settings
    private static final String PREF_TOPBAR_COLOR                 = "topbar_color";
    private static final String PREF_DOWNLOAD_OFFLINE_TITLES      = "download_offline_titles";
    private static final String PREF_AUTOMATIC_DOWNLOAD           = "download_automatically";
    private static final String PREF_ONLY_WIFI                    = "auto_download_wifi_only";
    private static final String PREF_TITLES                       = "titles";
    private static final String PREF_SAVED_ISSUES_MAX             = "saved_issues_max";
    private static final String PREF_AUTO_DELETE_DAYS             = "auto_delete_days";
    private static final String PREF_SHARING_ENABLED              = "sharing_enabled";

    private static final String PREF_NOTIFICATIONS_ACTIVATED      = "notifications_activated";
    private static final String PREF_SILENT_NOTIFICATIONS_ACTIVATED = "silent_notifications_activated";

    private static final String PREF_FROM_HOUR                    = "from_hour";
    private static final String PREF_FROM_MINUTE                  = "from_minute";
    private static final String PREF_TO_HOUR                      = "to_hour";
    private static final String PREF_TO_MINUTE                    = "to_minute";

    private static final String PREF_ALLOW_NEWSFLASH              = "allow_newsflash";
    private static final String PREF_REG_ID                       = "registration_fcm_id";
    private static final String PREF_FIREBASE_INSTANCE_ID         = "firebase_instance_id";

    private static final String PREF_APP_MIGRATION_VERSION        = "pref_app_migration_nr";
    private static final String PREF_APP_VERSION                  = "appVersion";

    private static final String PREF_APP_STARTED_BEFORE           = "started_before";
    private static final String PREF_HAS_PRODUCTS                 = "has_purchases";

    private static final String PREF_USER_CHECK_DATE              = "user_check_date";
    private static final String PREF_IS_CONNECTION_OK             = "is_connection_ok";

    private static final String PREF_BACKGROUND_DOWNLOAD_PROGRESS = "background_download_progress";
    private static final String PREF_PUSH_DOWNLOAD_PROGRESS       = "push_download_progress";
    private static final String PREF_DOWNLOADED_PUSH_TITLES       = "downloaded_push_titles";

    private static final String PREF_CURRENT_PURCHASE             = "resource_id_to_buy";
    private static final String PREF_IN_APP_PRODUCTS              = "in_app_products";

    private static final String FONT_INDEX                        = "font_index";

    private static final String PREF_USER_SET_OFFLINE_TITLES      = "user_set_offline_titles";

    private static final String PREF_ARCHIVE_FILTER_SELECTED      = "archive_status_filter_selected";
    private static final String PREF_ARCHIVE_FILTER_TITLES        = "selected_archive_titles";
    private static final String PREF_ARCHIVE_FILTER_FROM_DATE     = "archive_filter_from_date";
    private static final String PREF_ARCHIVE_FILTER_TO_DATE       = "archive_filter_to_date";

    private static final String PREF_TTS_SPEED                    = "tts_speed";

    // Temporary storage of SharedPreferences.Editor object while doing multiple writes
    private static SharedPreferences.Editor sEditor = null;

    /**
     * Opens a batch: until endWriting, every putString, putInt, putBoolean and putLong call adds
     * to this one editor instead of applying on its own, so a group of settings is applied
     * together. Setters that build their own editor still apply at once even inside a batch. These
     * are the null branch of setPendingIssueIdentifier, setUserSetOfflineTitles,
     * setArchiveFilterTitles and clearArchiveFilterTitles.
     */
    public static void beginWriting() {
        sEditor = getEditor();
    }

    /**
     * Must follow beginWriting, because it applies the shared editor. apply updates memory at once
     * and writes to disk in the background. Setting sEditor back to null returns later puts to
     * applying one by one.
     */
    public static void endWriting() {
        sEditor.apply();
        sEditor = null;
    }

    /**
     * Returns null while SyneniaReaderApplication has no instance. The getters that test for this
     * return their defaults instead of reading.
     */
    private static SharedPreferences getPreferences() {
        Application app = SyneniaReaderApplication.getInstance();
        if (app == null) {
            return null;
        }

        return app.getSharedPreferences(app.getPackageName(),
                Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getEditor() {
        return getPreferences().edit();
    }

    /**
     * Stores the map as a JSON object string, which getMap reads back.
     */
    private static void putMap(String key, Map<String, Boolean> map) {
        String json = new Gson().toJson(map);
        putString(key, json);
    }

    private static Map<String, Boolean> getMap(String key) {
        String json;
        if (getPreferences() != null) {
            json = getPreferences().getString(key, "");
        } else {
            json = "";
        }
        // A missing key and unavailable preferences both leave an empty string, which gives a new
        // empty map. Otherwise the JSON is parsed into a LinkedHashMap, which keeps the stored key
        // order.
        if (!json.isEmpty()) {
            return new Gson().fromJson(json, new TypeToken<LinkedHashMap<String, Boolean>>(){}.getType());
        } else {
            return new LinkedHashMap<String, Boolean>();
        }
    }

    private static BillingModel getCurrentBillingObject() {
        String json;
        if (getPreferences() != null) {
            // With no purchase stored, the default JSON parses to a BillingModel whose
            // purchaseToken holds a message text instead of a token.
            json = getPreferences().getString(PREF_CURRENT_PURCHASE, "{\"purchaseToken\":\"Could not get json string\"}");
        } else {
            json = "";
        }
        return new Gson().fromJson(json, BillingModel.class);
    }

    private static void putCurrentBillingObject(BillingModel model) {
        putString(PREF_CURRENT_PURCHASE, new Gson().toJson(model));
    }

    /**
     * Each put helper writes into the open batch editor once beginWriting has been called.
     * Otherwise it makes its own editor and applies the single value at once.
     */
    private static void putString(String key, String value) {
        if (sEditor != null) {
            sEditor.putString(key, value);
        } else {
            SharedPreferences.Editor editor = getEditor();
            editor.putString(key, value);
            editor.apply();
        }
    }

    private static void putInt(String key, int value) {
        if (sEditor != null) {
            sEditor.putInt(key, value);
        } else {
            SharedPreferences.Editor editor = getEditor();
            editor.putInt(key, value);
            editor.apply();
        }
    }

    private static void putBoolean(String key, Boolean value) {
        if (sEditor != null) {
            sEditor.putBoolean(key, value);
        } else {
            SharedPreferences.Editor editor = getEditor();
            editor.putBoolean(key, value);
            editor.apply();
        }
    }

    private static void putLong(String key, long value) {
        if (sEditor != null) {
            sEditor.putLong(key, value);
        } else {
            SharedPreferences.Editor editor = getEditor();
            editor.putLong(key, value);
            editor.apply();
        }
    }

    public static void setFontIndex(int fontIndex) {
        putInt(FONT_INDEX, fontIndex);
    }

    /**
     * The curity string getters return an empty string when nothing has been stored.
     */
    public static String getCuritySecret() {
        return getPreferences().getString(PREF_CURITY_SECRET, "");
    }

    public static void setCuritySecret(String secret) {
        putString(PREF_CURITY_SECRET, secret);
    }

    public static String getCurityId() {
        return getPreferences().getString(PREF_CURITY_ID, "");
    }

    public static void setCurityId(String id) {
        putString(PREF_CURITY_ID, id);
    }

    public static String getCurityRefreshToken() {
        return getPreferences().getString(PREF_CURITY_REFRESH_TOKEN, "");
    }

    public static void setCurityRefreshToken(String refreshToken) {
        putString(PREF_CURITY_REFRESH_TOKEN, refreshToken);
    }

    /**
     * Returns 0 when no expire time has been stored.
     */
    public static long getCurityExpireTimestampSec() {
        return getPreferences().getLong(PREF_CURITY_EXPIRE_TIME, 0);
    }

    public static void setCurityExpireTimestampSec(long timestampSec) {
        putLong(PREF_CURITY_EXPIRE_TIME, timestampSec);
    }

    public static AppConfig.AuthorizationMethod getAuthorizationMethod() {
        // Stored as the enum's ordinal, so reordering or inserting constants in
        // AppConfig.AuthorizationMethod changes what saved values mean. When nothing is stored,
        // the default ordinal 1 selects the second declared constant.
        int stateOrdinal = getPreferences().getInt(PREF_AUTHORIZATION_METHOD, 1);
        return AppConfig.AuthorizationMethod.values()[stateOrdinal];
    }

    public static void setAuthorizationMethod(AppConfig.AuthorizationMethod method) {
        putInt(PREF_AUTHORIZATION_METHOD, method.ordinal());
    }

    public static String getToken() {
        if (getPreferences() != null) {
            return getPreferences().getString(PREF_TOKEN, "");
        } else {
            return "";
        }
    }

    public static void setToken(String token) {
        putString(PREF_TOKEN, token);
    }

    public static User getUser() {
        String json;
        if (getPreferences() != null) {
            json = getPreferences().getString(PREF_USER, "");
        } else {
            json = "";
        }
        if (json.isEmpty()) {
            return new User();
        } else {
            return new Gson().fromJson(json, User.class);
        }
    }

    public static void setUser(User user) {
        String json = new Gson().toJson(user);
        putString(PREF_USER, json);
    }

    public static IssueIdentifier getPendingIssueIdentifier() {
        // -1 marks a missing part, so an identifier is returned only when both the title id and
        // the issue id are stored.
        int pendingTitleId = getPreferences().getInt(PREF_PENDING_TITLE_ID, -1);
        int pendingIssueId = getPreferences().getInt(PREF_PENDING_ISSUE_ID, -1);

        // Invalid values, return null
        if (pendingTitleId == -1 || pendingIssueId == -1) {
            return null;
        }

        return new IssueIdentifier(pendingTitleId, pendingIssueId);
    }

    public static void setPendingIssueIdentifier(IssueIdentifier issueIdentifier) {
        // Reset
        if (issueIdentifier == null) {
            // A null identifier removes both keys through its own editor and applies at once, even
            // while a batch is open. A non-null one writes both ids through putInt, so they join
            // any open batch.
            SharedPreferences.Editor editor = getEditor();
            editor.remove(PREF_PENDING_TITLE_ID);
            editor.remove(PREF_PENDING_ISSUE_ID);
            editor.apply();
            return;
        }

        putInt(PREF_PENDING_TITLE_ID, issueIdentifier.getTitleId());
        putInt(PREF_PENDING_ISSUE_ID, issueIdentifier.getIssueId());
    }

    public static int getTopbarColor() {
        if (getPreferences() != null) {
            // The same default value is returned when the key is unset and when preferences are
            // unavailable. SnackBarHelper reads this value as the snackbar background.
            return getPreferences().getInt(PREF_TOPBAR_COLOR, -12303292);
        } else {
            return -12303292;
        }
    }

    public static void setTopbarColor(int color) {
        putInt(PREF_TOPBAR_COLOR, color);
    }

    public static boolean isSharingEnabled() {
        if (getPreferences() != null) {
            return getPreferences().getBoolean(PREF_SHARING_ENABLED, false);
        } else {
            return false;
        }
    }

    public static void setSharingEnabled(boolean enabled) {
        putBoolean(PREF_SHARING_ENABLED, enabled);
    }

    public static boolean isAutomaticDownload() {
        if (getPreferences() != null) {
            return getPreferences().getBoolean(PREF_AUTOMATIC_DOWNLOAD, false);
        } else {
            return false;
        }
    }

    public static void setAutomaticDownload(boolean automaticDownload) {
        putBoolean(PREF_AUTOMATIC_DOWNLOAD, automaticDownload);
    }

    public static boolean isOnlyWifi() {
        if (getPreferences() != null) {
            return getPreferences().getBoolean(PREF_ONLY_WIFI, false);
        } else {
            return false;
        }
    }

    public static void setOnlyWifi(boolean onlyWifi) {
        putBoolean(PREF_ONLY_WIFI, onlyWifi);
    }

    public static boolean notificationsActivated() {
        if (getPreferences() != null) {
            // Defaults to true when the key is unset, but returns false when preferences are
            // unavailable.
            return getPreferences().getBoolean(PREF_NOTIFICATIONS_ACTIVATED, true);
        } else {
            return false;
        }
    }

    public static void setNotificationsActivated(boolean notificationsActivated) {
        putBoolean(PREF_NOTIFICATIONS_ACTIVATED, notificationsActivated);
    }

    public static boolean getSilentPushUseMobileData() {
        if (getPreferences() != null) {
            return getPreferences().getBoolean(PREF_SILENT_NOTIFICATIONS_ACTIVATED, false);
        } else {
            return false;
        }
    }

    public static void setSilentPushUseMobileData(boolean boo) {
        putBoolean(PREF_SILENT_NOTIFICATIONS_ACTIVATED, boo);
    }

    public static Set<String> getTitles() {
        Set<String> titles;
        if (getPreferences() != null) {
            // The set returned by getStringSet belongs to SharedPreferences and is not to be
            // changed in place, so callers copy it before editing.
            titles = getPreferences().getStringSet(PREF_TITLES, new TreeSet<>());
        } else {
            titles = new TreeSet<>();
        }
        return titles;
    }

    public static int getFontIndex() {
        // The default comes from the default_font_index integer resource rather than a constant in
        // this class.
        int defaultIndex = SyneniaReaderApplication.getContext().getResources().getInteger(R.integer.default_font_index);
        return getPreferences().getInt(FONT_INDEX, defaultIndex);
    }

    public static int getFromHour() {
        if (getPreferences() != null) {
            // Taken together, the from and to getters default to 21:30 and 05:30. The from time is
            // therefore later than the to time and the span crosses midnight.
            return getPreferences().getInt(PREF_FROM_HOUR, 21);
        } else {
            return 21;
        }
    }

    public static int getFromMinute() {
        if (getPreferences() != null) {
            return getPreferences().getInt(PREF_FROM_MINUTE, 30);
        } else {
            return 30;
        }
    }

    public static int getToHour() {
        if (getPreferences() != null) {
            return getPreferences().getInt(PREF_TO_HOUR, 5);
        } else {
            return 5;
        }
    }

    public static int getToMinute() {
        if (getPreferences() != null) {
            return getPreferences().getInt(PREF_TO_MINUTE, 30);
        } else {
            return 30;
        }
    }

    public static String getRegistrationId() {
        if (getPreferences() != null) {
            return getPreferences().getString(PREF_REG_ID, "");
        } else {
            return "";
        }
    }

    public static void setRegistrationdId(String regId) {
        putString(PREF_REG_ID, regId);
    }

    public static String getFirebaseInstanceId() {
        if (getPreferences() != null) {
            return getPreferences().getString(PREF_FIREBASE_INSTANCE_ID, "");
        } else {
            return "";
        }
    }

    public static void setFirebaseInstanceId(String instanceId) {
        putString(PREF_FIREBASE_INSTANCE_ID, instanceId);
    }

    public static int getAppVersion() {
        if (getPreferences() != null) {
            // Integer.MIN_VALUE means no version was ever stored, so any real version code
            // compares greater than it.
            return getPreferences().getInt(PREF_APP_VERSION, Integer.MIN_VALUE);
        } else {
            return Integer.MIN_VALUE;
        }
    }

    public static void setAppVersion(int versionCode) {
        putInt(PREF_APP_VERSION, versionCode);
    }

    /** App migration version. */
    public static int getAppMigrationVersion() {
        if (getPreferences() != null) {
            // Uses the same Integer.MIN_VALUE sentinel, so an unset value compares lower than any
            // stored number.
            return getPreferences().getInt(PREF_APP_MIGRATION_VERSION, Integer.MIN_VALUE);
        } else {
            return Integer.MIN_VALUE;
        }
    }

    public static void setAppMigrationVersion(int versionCode) {
        putInt(PREF_APP_MIGRATION_VERSION, versionCode);
    }

    /**
     * Appends titleId to the stored list and keeps duplicates, while -1 instead replaces the
     * stored list with an empty one. For example, with [3] stored, 5 gives [3,5] and -1 then gives
     * [].
     */
    public static void setDownloadedTitles(int titleId) {
        List<Integer> list = new ArrayList<>();
        if (titleId != -1) {
            list = getDownloadedTitles();
            list.add(titleId);
        }
        Gson gson = new Gson();
        String json = gson.toJson(list);
        putString(PREF_DOWNLOADED_PUSH_TITLES, json);
    }

    public static List<Integer> getDownloadedTitles() {
        Gson gson = new Gson();
        // The default "[]" makes a missing key parse to an empty list that setDownloadedTitles can
        // add to.
        String json = getPreferences().getString(PREF_DOWNLOADED_PUSH_TITLES,"[]");
        return gson.fromJson(json, new TypeToken<List<Integer>>(){}.getType());
    }

    /**
     * Keeps a rolling log of at most ten entries, stored under the push download progress key.
     * When ten are already stored, the oldest at index 0 is dropped before the new entry is added,
     * so the count stays at ten.
     */
    public static void setPushReceived(String pushReceived) {
        List<String> pushRecived = getPushRecived();
        if (pushRecived.size() >= 10) {
            pushRecived.remove(0);
        }

        pushRecived.add(pushReceived);
        Gson gson = new Gson();
        String json = gson.toJson(pushRecived);
        putString(PREF_PUSH_DOWNLOAD_PROGRESS, json);
    }

    public static List<String> getPushRecived() {
        Gson gson = new Gson();
        String json = getPreferences().getString(PREF_PUSH_DOWNLOAD_PROGRESS,"[]");
        return gson.fromJson(json, new TypeToken<List<String>>(){}.getType());
    }

    /**
     * Keeps the same ten-entry rolling log as setPushReceived, under its own key.
     */
    public static void setBackgroundDownloadProgressLog(String downloadLog) {
        List<String> backgroundDownloadLog = getBackgroundDownloadProgressLog();
        if (backgroundDownloadLog.size() >= 10) {
            backgroundDownloadLog.remove(0);
        }

        backgroundDownloadLog.add(downloadLog);
        Gson gson = new Gson();
        String json = gson.toJson(backgroundDownloadLog);
        putString(PREF_BACKGROUND_DOWNLOAD_PROGRESS, json);
    }

    public static List<String> getBackgroundDownloadProgressLog() {
        Gson gson = new Gson();
        String json = getPreferences().getString(PREF_BACKGROUND_DOWNLOAD_PROGRESS,"[]");
        return gson.fromJson(json, new TypeToken<List<String>>(){}.getType());
    }

    /**
     * Replaces the whole stored list. Storing any list, even an empty one, makes
     * hasDownloadOfflineTitles return true.
     */
    public static void setDownloadOfflineTitles(List<Integer> titles) {
        Gson gson = new Gson();
        String json = gson.toJson(titles);
        putString(PREF_DOWNLOAD_OFFLINE_TITLES, json);
    }

    public static List<Integer> getOfflineTitles() {
        Gson gson = new Gson();
        String json = getPreferences().getString(PREF_DOWNLOAD_OFFLINE_TITLES,"[]");
        return gson.fromJson(json, new TypeToken<List<Integer>>(){}.getType());
    }

    public static int getSpeechRate() {
        if (getPreferences() != null) {
            // Returns 50 when no speech rate is stored or preferences are unavailable.
            return getPreferences().getInt(PREF_TTS_SPEED, 50);
        } else {
            return 50;
        }
    }

    public static void setSpeechRate(int ttsSpeed) {
        putInt(PREF_TTS_SPEED, ttsSpeed);
    }

    public static boolean hasDownloadOfflineTitles() {
        // Tests only that the key exists, not that the stored list has entries.
        return getPreferences().contains(PREF_DOWNLOAD_OFFLINE_TITLES);
    }

    public static boolean getAllowNewsFlash() {
        if (getPreferences() != null) {
            // Defaults to true both when the key is unset and when preferences are unavailable.
            return getPreferences().getBoolean(PREF_ALLOW_NEWSFLASH, true);
        } else {
            return true;
        }
    }

    public static void setCurrentPurchase(BillingModel model) {
        // Stores the model as JSON, replacing any purchase stored earlier.
        putCurrentBillingObject(model);
    }

    public static BillingModel getCurrentPurchase() {
        return getCurrentBillingObject();
    }

    public static void setAppStartedBefore(boolean appStartedBefore) {
        putBoolean(PREF_APP_STARTED_BEFORE, appStartedBefore);
    }

    public static boolean hasAppStartedBefore() {
        if (getPreferences() != null) {
            return getPreferences().getBoolean(PREF_APP_STARTED_BEFORE, false);
        } else {
            return false;
        }

    }

    public static void setProducts(boolean hasProducts) {
        putBoolean(PREF_HAS_PRODUCTS, hasProducts);
    }

    public static boolean hasProducts() {
        if (getPreferences() != null) {
            return getPreferences().getBoolean(PREF_HAS_PRODUCTS, false);
        } else {
            return false;
        }
    }

    public static void setUserCheckDate(LocalDate date) {
        // Joda's LocalDate.toString gives an ISO yyyy-MM-dd string, which LocalDate.parse in
        // getUserCheckDate reads back.
        putString(PREF_USER_CHECK_DATE, date.toString());
    }

    public static LocalDate getUserCheckDate() {
        String dateString = getPreferences().getString(PREF_USER_CHECK_DATE, "");
        // The first read stores and returns today minus one day, so it already gives a date before
        // today. Later reads return that same stored date until setUserCheckDate changes it.
        if (dateString.isEmpty()) {
            // If not set, store and return yesterday
            LocalDate yesterday = LocalDate.now().minusDays(1);
            setUserCheckDate(yesterday);
            return yesterday;
        }
        return LocalDate.parse(dateString);
    }

    public static int getAutoDeleteDays() {
        if (getPreferences() != null) {
            return getPreferences().getInt(PREF_AUTO_DELETE_DAYS, 7); // 7 is the default value
        } else {
            return 7;
        }
    }

    public static void setAutoDeleteDays(int autoDeleteDays) {
        putInt(PREF_AUTO_DELETE_DAYS, autoDeleteDays);
    }

    public static void setUserSetOfflineTitles(boolean boo) {
        // Writes and applies through its own editor, outside any open batch.
        getPreferences().edit().putBoolean(PREF_USER_SET_OFFLINE_TITLES, boo).apply();
    }

    private static boolean isUserSetOfflineTitlesIsConfigured() {
        return getPreferences().contains(PREF_USER_SET_OFFLINE_TITLES);
    }

    public static boolean hasUserSetOfflineTitles() {
        // The first call, while the flag key is absent, seeds the flag from whether offline titles
        // were ever stored, and later calls return the stored flag. For example, with offline
        // titles saved but no flag, true is written and returned.
        if (!isUserSetOfflineTitlesIsConfigured()) {
            setUserSetOfflineTitles(hasDownloadOfflineTitles());
        }

        return getPreferences().getBoolean(PREF_USER_SET_OFFLINE_TITLES, false);
    }

    /**
     * The id of each constant is the persisted value, not its ordinal. Constants can be reordered,
     * but ids must stay unique and unchanged. filterNameRes is the string resource used for the
     * filter's label.
     */
    public enum StatusFilter {
        ALL(1, R.string.filter_show_all),
        UNREAD(2, R.string.filter_show_unread),
        READ(3, R.string.filter_show_read),
        DOWNLOADED(4, R.string.filter_show_downloaded),
        BOUGHT(5, R.string.filter_show_bought);

        private final int id;
        public final int filterNameRes;

        StatusFilter(int id, int filterNameRes) {
            this.id = id;
            this.filterNameRes = filterNameRes;
        }
    }

    public static StatusFilter getArchiveFilterSelected() {
        if (getPreferences() == null) {
            return StatusFilter.ALL;
        }

        // An unset key gives -1, and that value or any id no constant has falls back to ALL.
        int id = getPreferences().getInt(PREF_ARCHIVE_FILTER_SELECTED, -1);
        StatusFilter statusFilter = StatusFilter.ALL;
        for (StatusFilter status : StatusFilter.values()) {
            if (status.id == id) {
                statusFilter = status;
                break;
            }
        }
        return statusFilter;
    }

    public static void setArchiveFilterSelected(StatusFilter statusFilter) {
        putInt(PREF_ARCHIVE_FILTER_SELECTED, statusFilter.id);
    }

    public static Set<String> getArchiveFilterTitles() {
        // Returns an empty set when the key is unset. As with getTitles, the returned set is
        // copied before any change.
        return getPreferences().getStringSet(PREF_ARCHIVE_FILTER_TITLES, new HashSet<>());
    }

    public static boolean hasArchiveFilterTitles() {
        // Tells a filter that was never set apart from one stored as an empty set.
        return getPreferences().contains(PREF_ARCHIVE_FILTER_TITLES);
    }

    public static void setArchiveFilterTitles(Set<String> titles) {
        // Stores and applies at once through its own editor, outside any open batch.
        getPreferences().edit().putStringSet(PREF_ARCHIVE_FILTER_TITLES, titles).apply();
    }

    public static void clearArchiveFilterTitles() {
        getPreferences().edit().remove(PREF_ARCHIVE_FILTER_TITLES).apply();
    }

    public static void resetIssueFilters() {
        // The status goes through putInt and so joins an open batch, while the title removal
        // applies at once.
        setArchiveFilterSelected(Preferences.StatusFilter.ALL);
        clearArchiveFilterTitles();
    }
}
