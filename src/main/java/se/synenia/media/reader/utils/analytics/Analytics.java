/*
 * Reports reader usage events to Firebase Analytics without blocking callers. Each public send
 * method builds a task and appends it with addLast to one shared low-priority worker thread, which
 * the static initializer starts when the class loads. On that thread the task copies fields from
 * the passed models, or from IssueInfoCache and TitleCache, into a Bundle through ParameterBuilder
 * or OldParameterBuilder. It then passes the Bundle to sendEvent, which logs it under the Event's
 * wire name. Only sendArticleOpen and sendReplicaPageOpen use the newer ParameterBuilder layout;
 * the rest use the older one or send no parameters.
 */
package se.synenia.media.reader.utils.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.database.TitleCache;
import se.synenia.media.reader.model.Article;
import se.synenia.media.reader.model.InterstitialDTO;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.model.ReplicaPage;
import se.synenia.media.reader.model.ReplicaSpread;
import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.model.User;
import se.synenia.media.reader.thread.WorkerThread;
import se.synenia.media.reader.utils.DateUtils;
import se.synenia.media.reader.utils.Preferences;

public class Analytics {
    private static String TAG = "Analytics";

    /**
     * Single background thread shared by every send method. Its init and finit hooks are empty, so
     * no per-thread setup exists and each queued task must carry everything it needs.
     */
    private static final WorkerThread mSenderThread = new WorkerThread("FirebaseAnalyticsThread") {
        @Override public void init() {}
        @Override public void finit() {}
    };

    static {
        // Runs once when the class loads, so the thread is already running before any send method
        // can queue work. lowPriority is applied before startThread.
        mSenderThread.lowPriority();
        mSenderThread.startThread();
    }

    /**
     * Names of logged events. Firebase receives the constructor string, not the constant name, and
     * several differ: OLD_ISSUE_ARTICLE_OPEN is logged as issue_article_open,
     * ISSUE_READ_REPLICA_SPREAD as issue_read_replica, and OLD_ISSUE_REPLICA_PAGE_CHANGED as
     * issue_replica_page_changed. Editing a string changes what the backend sees, while renaming a
     * constant does not.
     */
    public enum Event {
        NO_ACCESS_TOKEN_INVALID("no_access_token_invalid"),
        NO_ACCESS_LOGIN_REQUIRED("no_access_login_required"),
        NO_ACCESS_NO_SUBSCRIPTION("no_access_no_subscription"),
        NO_ACCESS_TRIAL_EXPIRED("no_access_trial_expired"),

        CACHE_CLEARED("cache_cleared"),
        ISSUE_OPEN("issue_open"),
        ISSUE_REPLICA_OPEN("issue_replica_open"),
        OLD_ISSUE_ARTICLE_OPEN("issue_article_open"),
        ARTICLE_OPEN("article_open"),
        ISSUE_READ_REPLICA_SPREAD("issue_read_replica"),
        ISSUE_READ_REPLICA_PAGE("issue_read_replica_page"),
        ISSUE_REPLICA_SPREAD_CHANGED("issue_replica_spread_changed"),
        OLD_ISSUE_REPLICA_PAGE_CHANGED("issue_replica_page_changed"),
        REPLICA_PAGE_OPEN("replica_page_open"), // (new set)
        ISSUE_READ_ARTICLE("issue_read_article"),
        INTERSTITIAL_DISPLAYED("interstitial_displayed"),
        INTERSTITIAL_SELECTED("interstitial_selected"),
        EXTERNAL_URL_CLICKED("external_url_clicked"),
        PURCHASE_VALIDATION_ERROR("purchase_validation_error"),
        APP_TAB_VIEW("app_tab_view")
        ;

        private String mValue;
        Event(String value) {
            mValue = value;
        }
        /**
         * sendEvent depends on this returning the wire name rather than name().
         */
        @Override
        public String toString() {
            return mValue;
        }
    }

    /**
     * Bundle keys, again taken from the constructor string. OLD_ISSUE_ID writes issue_id,
     * OLD_ISSUE_SLUG writes issue_slug, OLD_ACCOUNT_ID writes account_id, and
     * SOURCE_COMPONENT_NAME writes source_component_slug.
     */
    public enum Parameter {
        CURRENT_TIME("current_time"),
        TITLE_ID("title_id"),
        TITLE_SLUG("title_slug"),
        OLD_ISSUE_ID("issue_id"),
        PUBLICATION_ID("publication_id"),
        PUBLICATION_SLUG("publication_slug"),
        OLD_ISSUE_SLUG("issue_slug"),
        ARTICLE_ID("article_id"),
        ARTICLE_SLUG("article_slug"),
        ARTICLE_NAME("article_name"),
        SECTION_SLUG("section_slug"),
        PUBLICATION_DATE("publication_date"),
        INTERSTITIAL_ID("interstitial_id"),
        INTERSTITIAL_NAME("interstitial_name"),
        EXTERNAL_URL("external_url"),
        ARTICLE_EXTERNAL_ID("article_external_id"),
        ERROR_CODE("error_code"),
        PART_SLUG("part_slug"),
        PAGE_NUMBER("page_number"),
        SPREAD_ID("spread_id"),
        SPREAD_SLUG("spread_slug"),
        SPREAD_PAGE_NUMBERS("spread_page_numbers"),
        SOURCE_COMPONENT_NAME("source_component_slug"),
        SOURCE_COMPONENT_TYPE("source_component_type"),
        ACTIVATED_TAB_SLUG("activated_tab_slug"),

        /**
         * USER_ID and OLD_ACCOUNT_ID both carry the account id; the builder in use decides which
         * key appears.
         */
        USER("user"),
        OLD_ACCOUNT_ID("account_id"),
        USER_ID("user_id"),
        CUSTOMER_NUMBER("customer_number")
        ;

        private String mValue;
        Parameter(String value) {
            mValue = value;
        }
        @Override public String toString() {
            return mValue;
        }
    }


    /**
     * Common shape for both builders, so sendEvent can take either. Passing null instead logs the
     * event with no parameters.
     */
    public interface AnalyticsParameters {
        Bundle toBundle();
    }

    // Builder for NEW parameters
    public static class ParameterBuilder implements AnalyticsParameters {
        /**
         * Filled by the constructor and by put, and returned as is by toBundle, so a put after
         * toBundle still changes the Bundle already handed out.
         */
        private final Bundle mParameters;

        public ParameterBuilder() {
            this(true);
        }

        /**
         * User fields and CURRENT_TIME are added only when the stored user is valid. An empty
         * account id or customer number is left out rather than sent as an empty string. With
         * withUser false the Bundle starts empty.
         */
        public ParameterBuilder(boolean withUser) {
            mParameters = new Bundle();
            if (withUser) {
                User user = Preferences.getUser();
                if (user.isValid()) {
                    if (!user.getAccountId().isEmpty()) put(Parameter.USER_ID, user.getAccountId());
                    if (!user.getCustomerNumber().isEmpty()) put(Parameter.CUSTOMER_NUMBER, user.getCustomerNumber());
                    // The pattern gives local date and time joined by T, followed by the zone
                    // offset such as +01:00, or Z when the offset is zero. Building the formatter
                    // here means no SimpleDateFormat instance, which is not thread-safe, is shared
                    // between threads.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT); // ROOT -> ISO
                    put(Parameter.CURRENT_TIME, dateFormat.format(new Date()));
                }
            }
        }

        /**
         * The key is the Parameter's wire string. Putting the same Parameter twice keeps only the
         * last value, whichever overload wrote it.
         */
        public void put(Parameter parameterName, int value) {
            mParameters.putInt(parameterName.toString(), value);
        }

        /**
         * A null value is still stored in the Bundle under the key.
         */
        public void put(Parameter parameterName, String value) {
            mParameters.putString(parameterName.toString(), value);
        }

        @Override
        public Bundle toBundle() {
            return mParameters;
        }
    }

    // Builder for old parameters
    public static class OldParameterBuilder implements AnalyticsParameters {
        private final Bundle mParameters;

        public OldParameterBuilder() {
            this(true);
        }

        /**
         * Differs from ParameterBuilder in two ways. The account id goes under account_id, and
         * CURRENT_TIME is added whenever withUser is true, even for an invalid user, so events
         * from users who are not logged in still carry a timestamp.
         */
        public OldParameterBuilder(boolean withUser) {
            mParameters = new Bundle();
            if (withUser) {
                User user = Preferences.getUser();
                if (user.isValid()) {
                    if (!user.getAccountId().isEmpty()) put(Parameter.OLD_ACCOUNT_ID, user.getAccountId());
                    if (!user.getCustomerNumber().isEmpty()) put(Parameter.CUSTOMER_NUMBER, user.getCustomerNumber());
                }
                // Old timestamp layout: a space between date and time and no zone offset.
                // Locale.US keeps the digits ASCII whatever the device locale.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                put(Parameter.CURRENT_TIME, dateFormat.format(new Date()));
            }
        }

        public void put(Parameter parameterName, int value) {
            mParameters.putInt(parameterName.toString(), value);
        }

        public void put(Parameter parameterName, String value) {
            mParameters.putString(parameterName.toString(), value);
        }

        @Override
        public Bundle toBundle() {
            return mParameters;
        }
    }

    /**
     * Like every send method, it is synchronized on the class but only queues work. Firebase is
     * called later on the worker thread, and the task holds on to context until then.
     */
    public static synchronized void sendCacheCleared(final Context context) {
        mSenderThread.addLast(() -> sendEvent(context, Event.CACHE_CLEARED, null));
    }

    public static synchronized void sendAppOpen(final Context context) {
        // Logs the literal name app_open directly, bypassing both Event and sendEvent, with no
        // parameters.
        mSenderThread.addLast(() -> FirebaseAnalytics.getInstance(context).logEvent("app_open", null));
    }

    public static synchronized void sendAppTabView(final Context context, String tabSlug) {
        mSenderThread.addLast(() -> {
            // The builder is created inside the task, so user fields and CURRENT_TIME reflect when
            // the task runs, not when the method was called.
            OldParameterBuilder p = new OldParameterBuilder();
            p.put(Parameter.ACTIVATED_TAB_SLUG, tabSlug);
            sendEvent(context, Event.APP_TAB_VIEW, p);
        });
    }

    public static synchronized void sendArticleOpen(final Context context, final Issue issue, final Article article) {
        // A null article queues nothing.
        if (article == null) return;
        mSenderThread.addLast(() -> {
            // Newer layout: issue fields go under publication_id and publication_slug instead of
            // issue_id and issue_slug, and the account id goes under user_id.
            ParameterBuilder p = new ParameterBuilder();
            p.put(Parameter.ARTICLE_ID, article.getId());
            p.put(Parameter.ARTICLE_NAME, article.getName());
            p.put(Parameter.ARTICLE_SLUG, getSlug(article));
            p.put(Parameter.ARTICLE_EXTERNAL_ID, article.getExternalId());
            p.put(Parameter.PUBLICATION_ID, issue.getId());
            p.put(Parameter.PUBLICATION_SLUG, getSlug(issue));
            p.put(Parameter.SECTION_SLUG, article.getSectionSlug());
            p.put(Parameter.TITLE_ID, issue.getTitleId());
            // getSlug turns a null title into an empty string, so a missing title is sent as an
            // empty title_slug.
            p.put(Parameter.TITLE_SLUG, getSlug(issue.getTitle()));
            sendEvent(context, Event.ARTICLE_OPEN, p);
        });
    }

    public static synchronized void sendIssueReadArticle(final Context context, final Issue issue,
                                                         final Article article) {
        mSenderThread.addLast(() -> {
            // Same article and issue fields as sendArticleOpen, but in the old layout and logged
            // as issue_read_article.
            OldParameterBuilder p = new OldParameterBuilder();
            p.put(Parameter.TITLE_ID, issue.getTitleId());
            p.put(Parameter.TITLE_SLUG, getSlug(issue.getTitle()));
            p.put(Parameter.OLD_ISSUE_ID, issue.getId());
            p.put(Parameter.OLD_ISSUE_SLUG, getSlug(issue));
            p.put(Parameter.SECTION_SLUG, article.getSectionSlug());
            p.put(Parameter.ARTICLE_EXTERNAL_ID, article.getExternalId());
            p.put(Parameter.ARTICLE_ID, article.getId());
            p.put(Parameter.ARTICLE_SLUG, getSlug(article));
            p.put(Parameter.ARTICLE_NAME, article.getName());
            sendEvent(context, Event.ISSUE_READ_ARTICLE, p);
        });
    }

    public static synchronized void sendIssueReplicaOpen(final Context context, final Issue issue, final
                                                Article article) {
        mSenderThread.addLast(() -> {
            // Same keys as sendOldArticleOpen except article_external_id.
            OldParameterBuilder p = new OldParameterBuilder();
            p.put(Parameter.ARTICLE_ID, article.getId());
            p.put(Parameter.TITLE_ID, issue.getTitleId());
            p.put(Parameter.OLD_ISSUE_ID, issue.getId());
            p.put(Parameter.ARTICLE_SLUG, getSlug(article));
            p.put(Parameter.OLD_ISSUE_SLUG, getSlug(issue));
            p.put(Parameter.TITLE_SLUG, getSlug(issue.getTitle()));
            sendEvent(context, Event.ISSUE_REPLICA_OPEN, p);
        });
    }

    public static synchronized void sendIssueOpen(final Context context, final IssueIdentifier issueIdentifier,
                                     final String sourceComponentName,
                                     final String sourceComponentType) {
        mSenderThread.addLast(() -> {
            // The issue is resolved from IssueInfoCache on the worker thread. If it is not cached
            // when the task runs, no event is logged at all.
            IssueInfo issueInfo = IssueInfoCache.get(issueIdentifier);
            if (issueInfo == null) return;
            OldParameterBuilder p = new OldParameterBuilder();
            p.put(Parameter.OLD_ISSUE_ID, issueInfo.getId());
            p.put(Parameter.TITLE_ID, issueInfo.getTitleId());
            // Uses the same DateUtils stamp as the replica page events.
            p.put(Parameter.PUBLICATION_DATE, DateUtils.toMediumDateStamp(issueInfo.getPublicationDate()));

            // The title is looked up in TitleCache by id. A null result yields an empty title_slug
            // through getSlug.
            Title title = TitleCache.getTitle(issueInfo.getTitleId());
            p.put(Parameter.TITLE_SLUG, getSlug(title));
            p.put(Parameter.OLD_ISSUE_SLUG, getSlug(issueInfo));

            // The source component keys are added only when given, so callers pass null to leave
            // them out.
            if (sourceComponentName != null) {
                p.put(Parameter.SOURCE_COMPONENT_NAME, sourceComponentName);
            }
            if (sourceComponentType != null) {
                p.put(Parameter.SOURCE_COMPONENT_TYPE, sourceComponentType);
            }
            sendEvent(context, Event.ISSUE_OPEN, p);
        });
    }

    public static synchronized void sendExternalUrlOpen(final Context context, final Issue issue, final String externalUrl) {
        mSenderThread.addLast(() -> {
            OldParameterBuilder p = new OldParameterBuilder();
            p.put(Parameter.EXTERNAL_URL, externalUrl);
            // A null issue is accepted; the event then carries only the URL plus the user fields
            // and time.
            if (issue != null) {
                p.put(Parameter.TITLE_ID, issue.getTitleId());
                p.put(Parameter.OLD_ISSUE_ID, issue.getId());
                p.put(Parameter.TITLE_SLUG, getSlug(issue.getTitle()));
                p.put(Parameter.OLD_ISSUE_SLUG, getSlug(issue));
            }
            sendEvent(context, Event.EXTERNAL_URL_CLICKED, p);
        });
    }

    public static synchronized void sendInterstitialDisplayed(Context context, final Bundle interstitial) {
        mSenderThread.addLast(() -> {
            // Interstitial events are built with withUser false, so they carry no user fields and
            // no CURRENT_TIME. Only the uid and name keys that exist in the Bundle are copied.
            OldParameterBuilder p = new OldParameterBuilder(false);
            if (interstitial.containsKey("uid")) p.put(Parameter.INTERSTITIAL_ID, interstitial.getString("uid"));
            if (interstitial.containsKey("name")) p.put(Parameter.INTERSTITIAL_NAME, interstitial.getString("name"));
            sendEvent(context, Event.INTERSTITIAL_DISPLAYED, p);
        });
    }

    public static synchronized void sendInterstitialDisplayed(Context context, final InterstitialDTO interstitial) {
        mSenderThread.addLast(() -> {
            OldParameterBuilder p = new OldParameterBuilder(false);
            // This overload puts id and name unconditionally, taken from the DTO getters.
            p.put(Parameter.INTERSTITIAL_ID, interstitial.getId());
            p.put(Parameter.INTERSTITIAL_NAME, interstitial.getName());
            sendEvent(context, Event.INTERSTITIAL_DISPLAYED, p);
        });
    }

    public static synchronized void sendInterstitialSelected(final Context context, final Bundle interstitial, final String externalUrl) {
        mSenderThread.addLast(() -> {
            OldParameterBuilder p = new OldParameterBuilder(false);
            // Unlike the displayed overload, this one accepts a null Bundle. external_url is
            // always put, even when it is null.
            if (interstitial != null && interstitial.containsKey("uid")) {
                p.put(Parameter.INTERSTITIAL_ID, interstitial.getString("uid"));
            }
            if (interstitial != null && interstitial.containsKey("name")) {
                p.put(Parameter.INTERSTITIAL_NAME, interstitial.getString("name"));
            }
            p.put(Parameter.EXTERNAL_URL, externalUrl);
            sendEvent(context, Event.INTERSTITIAL_SELECTED, p);
        });
    }

    public static synchronized void sendPurchaseValidationError(final Context context, final int errorCode) {
        mSenderThread.addLast(() -> {
            // Sent without user parameters
            OldParameterBuilder p = new OldParameterBuilder(false);
            // Stored with putInt, so error_code reaches Firebase as a number, not as text.
            p.put(Parameter.ERROR_CODE, errorCode);
            sendEvent(context, Event.PURCHASE_VALIDATION_ERROR, p);
        });
    }

    public static synchronized void sendIssueReadReplicaSpread(final Context context, final Issue issue, final ReplicaSpread replicaSpread) {
        // A null spread queues nothing.
        if (replicaSpread == null) return;
        mSenderThread.addLast(() -> {
            OldParameterBuilder p = new OldParameterBuilder();
            p.put(Parameter.TITLE_ID, issue.getTitleId());
            p.put(Parameter.TITLE_SLUG, getSlug(issue.getTitle()));
            p.put(Parameter.OLD_ISSUE_ID, issue.getId());
            p.put(Parameter.OLD_ISSUE_SLUG, getSlug(issue));
            p.put(Parameter.PART_SLUG, replicaSpread.getPartSlug());
            p.put(Parameter.SPREAD_ID, replicaSpread.getId());
            // spread_slug takes getFirstPageNumber, while spread_page_numbers takes the page range
            // text passed through slugify.
            p.put(Parameter.SPREAD_SLUG, replicaSpread.getFirstPageNumber());
            p.put(Parameter.SPREAD_PAGE_NUMBERS, slugify(replicaSpread.getPageRangeString()));
            sendEvent(context, Event.ISSUE_READ_REPLICA_SPREAD, p);
        });
    }

    public static synchronized void sendIssueReadReplicaPage(final Context context, final Issue issue, final ReplicaPage replicaPage) {
        if (replicaPage == null) return;
        mSenderThread.addLast(() -> {
            // The spread holding the page is looked up inside the task, so the issue's state at
            // run time decides the part_slug and spread_id.
            ReplicaSpread replicaSpread = issue.getReplicaSpreadByPage(replicaPage);
            OldParameterBuilder p = new OldParameterBuilder();
            p.put(Parameter.TITLE_ID, issue.getTitleId());
            p.put(Parameter.TITLE_SLUG, getSlug(issue.getTitle()));
            p.put(Parameter.OLD_ISSUE_ID, issue.getId());
            p.put(Parameter.OLD_ISSUE_SLUG, getSlug(issue));
            p.put(Parameter.PART_SLUG, replicaSpread.getPartSlug());
            p.put(Parameter.SPREAD_ID, replicaSpread.getId());
            p.put(Parameter.PAGE_NUMBER, replicaPage.getPageNumber());
            sendEvent(context, Event.ISSUE_READ_REPLICA_PAGE, p);
        });
    }

    public static synchronized void sendReplicaSpreadChanged(final Context context, final Issue issue, final ReplicaSpread replicaSpread) {
        // Builds exactly the keys of sendIssueReadReplicaSpread under a different event name; keep
        // the two in step if that layout changes.
        if (replicaSpread == null) return;
        mSenderThread.addLast(() -> {
            OldParameterBuilder p = new OldParameterBuilder();
            p.put(Parameter.TITLE_ID, issue.getTitleId());
            p.put(Parameter.TITLE_SLUG, getSlug(issue.getTitle()));
            p.put(Parameter.OLD_ISSUE_ID, issue.getId());
            p.put(Parameter.OLD_ISSUE_SLUG, getSlug(issue));
            p.put(Parameter.PART_SLUG, replicaSpread.getPartSlug());
            p.put(Parameter.SPREAD_ID, replicaSpread.getId());
            p.put(Parameter.SPREAD_SLUG, replicaSpread.getFirstPageNumber());
            p.put(Parameter.SPREAD_PAGE_NUMBERS, slugify(replicaSpread.getPageRangeString()));
            sendEvent(context, Event.ISSUE_REPLICA_SPREAD_CHANGED, p);
        });
    }

    public static synchronized void sendOldReplicaPageOpen(final Context context, final Issue issue, final ReplicaPage replicaPage) {
        if (replicaPage == null) return;
        mSenderThread.addLast(() -> {
            // Old-layout page event, logged as issue_replica_page_changed. It has the same keys as
            // sendIssueReadReplicaPage plus publication_date.
            ReplicaSpread replicaSpread = issue.getReplicaSpreadByPage(replicaPage);
            OldParameterBuilder p = new OldParameterBuilder();
            p.put(Parameter.TITLE_ID, issue.getTitleId());
            p.put(Parameter.TITLE_SLUG, getSlug(issue.getTitle()));
            p.put(Parameter.OLD_ISSUE_ID, issue.getId());
            p.put(Parameter.OLD_ISSUE_SLUG, getSlug(issue));
            p.put(Parameter.PART_SLUG, replicaSpread.getPartSlug());
            p.put(Parameter.SPREAD_ID, replicaSpread.getId());
            p.put(Parameter.PAGE_NUMBER, replicaPage.getPageNumber());
            p.put(Parameter.PUBLICATION_DATE, DateUtils.toMediumDateStamp(issue.getPublicationDate()));
            sendEvent(context, Event.OLD_ISSUE_REPLICA_PAGE_CHANGED, p);
        });
    }

    public static synchronized void sendReplicaPageOpen(final Context context, final Issue issue, final ReplicaPage replicaPage) {
        if (replicaPage == null) return;
        mSenderThread.addLast(() -> {
            ReplicaSpread replicaSpread = issue.getReplicaSpreadByPage(replicaPage);
            // Newer layout for the same page: publication_id and publication_slug replace issue_id
            // and issue_slug.
            ParameterBuilder p = new ParameterBuilder();
            p.put(Parameter.PAGE_NUMBER, replicaPage.getPageNumber());
            p.put(Parameter.PART_SLUG, replicaSpread.getPartSlug());
            p.put(Parameter.PUBLICATION_DATE, DateUtils.toMediumDateStamp(issue.getPublicationDate()));
            p.put(Parameter.PUBLICATION_ID, issue.getId());
            p.put(Parameter.PUBLICATION_SLUG, getSlug(issue));
            p.put(Parameter.SPREAD_ID, replicaSpread.getId());
            p.put(Parameter.TITLE_ID, issue.getTitleId());
            p.put(Parameter.TITLE_SLUG, getSlug(issue.getTitle()));
            sendEvent(context, Event.REPLICA_PAGE_OPEN, p);
        });
        // Queues the old-layout event right after the new one, so a single call logs two events.
        // The nested call re-enters the class lock this thread already holds, which Java monitors
        // allow.
        sendOldReplicaPageOpen(context, issue, replicaPage); // The old replica page as well
    }

    public static synchronized void sendOldArticleOpen(final Context context, final Issue issue,
                                                       final Article article) {
        // A null article queues nothing. The event is logged as issue_article_open.
        if (article == null) return;
        mSenderThread.addLast(() -> {
            OldParameterBuilder p = new OldParameterBuilder();
            p.put(Parameter.ARTICLE_ID, article.getId());
            p.put(Parameter.TITLE_ID, issue.getTitleId());
            p.put(Parameter.OLD_ISSUE_ID, issue.getId());
            p.put(Parameter.TITLE_SLUG, getSlug(issue.getTitle()));
            p.put(Parameter.OLD_ISSUE_SLUG, getSlug(issue));
            p.put(Parameter.ARTICLE_SLUG, getSlug(article));
            p.put(Parameter.ARTICLE_EXTERNAL_ID, article.getExternalId());
            sendEvent(context, Event.OLD_ISSUE_ARTICLE_OPEN, p);
        });
    }


    /**
     * The no-access events carry no parameters at all, not even user fields or a timestamp.
     */
    public static synchronized void sendNoAccessLoginRequired(final Context context) {
        mSenderThread.addLast(() -> sendEvent(context, Event.NO_ACCESS_LOGIN_REQUIRED, null));
    }

    public static synchronized void sendNoAccessNoSubscription(final Context context) {
        mSenderThread.addLast(() -> sendEvent(context, Event.NO_ACCESS_NO_SUBSCRIPTION, null));
    }

    public static synchronized void sendNoAccessTokenInvalid(final Context context) {
        mSenderThread.addLast(() -> sendEvent(context, Event.NO_ACCESS_TOKEN_INVALID, null));
    }

    public static synchronized void sendNoAccessTrialExpired(final Context context) {
        mSenderThread.addLast(() -> sendEvent(context, Event.NO_ACCESS_TRIAL_EXPIRED, null));
    }

    /////// Common Code ///////////////////////////////////////////////////////////////////////////

    private static void sendEvent(Context context, Event event, AnalyticsParameters parameters) {
        // The only path by which queued tasks reach Firebase, apart from sendAppOpen. A null
        // parameters object sends a null Bundle.
        FirebaseAnalytics.getInstance(context).logEvent(event.toString(), parameters == null ? null : parameters.toBundle());
    }

    /**
     * Returns null for a null article, while the Issue, IssueInfo and Title helpers return an
     * empty string. A missing article therefore leaves article_slug null rather than empty.
     */
    private static String getSlug(Article article) {
        if (article == null) return null;
        return article.getSlug();
    }

    private static String getSlug(Issue issue) {
        if (issue == null) return "";
        return issue.getSlug();
    }

    /**
     * This IssueInfo overload serves sendIssueOpen, which works from cached info rather than a
     * full Issue.
     */
    private static String getSlug(IssueInfo issue) {
        if (issue == null) return "";
        return issue.getSlug();
    }

    private static String getSlug(Title title) {
        if (title == null) return "";
        return title.getSlug();
    }

    /**
     * Turns a page range label into a slug. Null becomes the text null. Anything else is
     * lowercased in the default locale, each run of whitespace becomes one hyphen, and å and ä
     * become a while ö becomes o. Because lowercasing comes first, Å, Ä and Ö are caught too. For
     * example, 12 13 becomes 12-13, and Ö 4 becomes ö 4, then ö-4, then o-4.
     */
    public static String slugify(String pageRanges) {
        if (pageRanges == null ) return "null";
        return pageRanges.toLowerCase().replaceAll("\\s+", "-")
                .replace("å", "a")
                .replace("ä", "a")
                .replace("ö", "o");
    }

}  //END Analytics
