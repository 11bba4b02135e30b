package se.synenia.media.reader.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.synenia.media.reader.R;
import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.database.TitleCache;
import se.synenia.media.reader.dialog.PurchaseModalDialog;
import se.synenia.media.reader.dialog.SubscriptionModalDialog;
import se.synenia.media.reader.event.AccessDeniedEvent;
import se.synenia.media.reader.event.OpenIssueEvent;
import se.synenia.media.reader.event.SubscriptionRequiredEvent;
import se.synenia.media.reader.event.TrialPeriodExpiredEvent;
import se.synenia.media.reader.event.net.InternetRestoredEvent;
import se.synenia.media.reader.issuemanager.SyneniaIssueManager;
import se.synenia.media.reader.job.DeleteOldIssuesJob;
import se.synenia.media.reader.job.UserTokenValidJob;
import se.synenia.media.reader.model.AppConfig;
import se.synenia.media.reader.model.CustomTab;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.model.IssuePart;
import se.synenia.media.reader.model.ReadingMode;
import se.synenia.media.reader.net.SyneniaContentApi;
import se.synenia.media.reader.net.apiRequestHandle.ApiRequestHandler;
import se.synenia.media.reader.net.authorization.AuthorityFactory;
import se.synenia.media.reader.ratingsmanger.RatingsManager;
import se.synenia.media.reader.ratingsmanger.RatingsManagerImpl;
import se.synenia.media.reader.ratingsmanger.RatingsStorage;
import se.synenia.media.reader.replica.ReplicaActivity;
import se.synenia.media.reader.screens.archive.ArchiveFragment;
import se.synenia.media.reader.screens.instructions.InstructionsFragment;
import se.synenia.media.reader.screens.startpage.AppConfigData;
import se.synenia.media.reader.screens.startpage.StartPageViewModel;
import se.synenia.media.reader.screens.startpage.adapter.StartPageAdapter;
import se.synenia.media.reader.screens.usertitlepicker.UserTitlePickerDialog;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.usermanager.UserManager;
import se.synenia.media.reader.utils.ConnectivityUtils;
import se.synenia.media.reader.utils.PersistentDataCache;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.analytics.Analytics;
import se.synenia.media.reader.utils.billing.BillingManager;
import se.synenia.media.reader.utils.billing.BillingUpdatesListener;
import se.synenia.media.reader.utils.billing.PurchaseQueryListener;
import se.synenia.media.reader.utils.billing.PurchaseValidationEvent;

import autodispose2.AutoDispose;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * The launcher: tabs for the start page, the archive, my content, an optional custom web page and
 * the settings, with the instructions laid over them. It fetches the app config through the start
 * page view model, owns the billing client, and opens the readers when an issue is ready
 * (OpenIssueEvent) or shows the login, purchase or subscription dialog when the server refused it.
 * While it lives it tells the app when the device's network comes back (InternetRestoredEvent).
 */
public class StartPageActivity extends BaseFragmentActivity implements ArchiveFragment.ArchiveFragmentListener {
    private static final String TAG = StartPageActivity.class.getSimpleName();
    private static final String INSTRUCTIONS_FRAGMENT_TAG = "instructions";
    private static final String USER_TITLE_PICKER_TAG = "user_title_picker";

    /**
     * Work waiting for a StartPageActivity to be resumed, run in the order given.
     */
    private static final List<Runnable> runWhenResumedQueue = new ArrayList<>();
    /**
     * Static like the queue, so work queued while no instance is resumed runs when any instance
     * resumes, a recreated one too. True only between onResume and onPause.
     */
    private static boolean isResumed = false;

    /**
     * Kept in PersistentDataCache, so it outlives a recreated activity.
     */
    public static class PersistentData {
        private AppConfig appConfig = null;

        /**
         * Never null: before a config is known it is the stored one, or the defaults.
         */
        public AppConfig getAppConfig() {
            // Filled once on first use. setAppConfig replaces it later.
            if (appConfig == null) {
                AppConfig storedAppConfig = SyneniaReaderApplication.getAppConfig();
                appConfig = storedAppConfig != null ? storedAppConfig : new AppConfig();
            }
            return appConfig;
        }
    }

    private final UserManager userManager = new UserManager();
    private StartPageViewModel viewModel;
    private StartPageAdapter adapter = null;
    private long[] tabIds;
    private CustomTab customTab = null;
    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    private BillingManager billingManager;
    private boolean dialogIsOpen = false;
    /**
     * Retries the refused issue that led to the purchase dialog, once a purchase is confirmed.
     */
    private Runnable purchaseRetry = null;

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        // Starts from the state at creation. CONNECTIVITY_ACTION is a sticky broadcast delivered
        // as soon as the receiver is registered, and an already connected device must not post an
        // event then.
        private boolean connected = ConnectivityUtils.isConnectedToInternet();

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean wasConnected = connected;
            connected = ConnectivityUtils.isConnectedToInternet();
            // Only a change from disconnected to connected posts. Repeated broadcasts while
            // connected post nothing.
            if (connected && !wasConnected) {
                EventBus.getDefault().post(new InternetRestoredEvent());
            }
        }
    };

    private final BillingUpdatesListener billingUpdatesListener = new BillingUpdatesListener() {
        @Override
        public void onConsumeFinished(String token, int billingClientResponseCode) {
            Log.d(TAG, "Consume finished: " + billingClientResponseCode);
        }

        @Override
        public void onBillingClientSetupFinished() {
            Log.d(TAG, "Billing client set up");
        }

        @Override
        public void onPurchasesUpdated(Purchase purchase) {
            // The purchase is validated with the server by BillingManager before it gets here.
            Log.d(TAG, "Purchase validated: " + purchase.getSku());
        }

        @Override
        public void onSubscriptionPurchased() {
            Log.d(TAG, "Subscription purchased");
        }
    };

    /**
     * Runs the runnable now if a StartPageActivity is resumed, otherwise once one resumes.
     */
    public static void runWhenResumed(Runnable runnable) {
        if (isResumed) {
            runnable.run();
        } else {
            // Kept until a resume, with no limit on how many.
            runWhenResumedQueue.add(runnable);
        }
    }

    /**
     * The first enabled custom page of the config, or null.
     */
    private static CustomTab findCustomTab(AppConfig appConfig) {
        // The order of the config's list decides. Later enabled tabs are ignored.
        for (CustomTab tab : appConfig.customTabs) {
            if (tab.isEnabled) {
                return tab;
            }
        }
        return null;
    }

    public void fetchAppConfig(boolean retry) {
        viewModel.fetchAppConfig(retry);
    }

    /**
     * The URL of the custom web tab, or null when there is none or its URL is malformed.
     */
    public URL getCustomTabUrl() {
        if (customTab == null) {
            return null;
        }
        try {
            // Uses the locale of the configuration, so the URL can differ by language.
            return customTab.getUrl(getResources().getConfiguration().locale);
        } catch (MalformedURLException e) {
            Log.e(TAG, "Malformed custom page URL", e);
            return null;
        }
    }

    public PersistentData getPersistentData() {
        return getPersistentData(PersistentData.class);
    }

    public <T> T getPersistentData(Class<T> cls) {
        return PersistentDataCache.ensure(this, cls);
    }

    /**
     * Called when an issue fetch ends. Nothing here shows a blocking progress dialog (an issue being
     * opened is marked by the screens, e.g. my content through
     * SyneniaIssueManager.issuesOpeningFlow), so there is nothing to hide.
     */
    public void hideProgressDialog() {
    }

    public void initiatePurchaseFlow(String sku, String skuType) {
        billingManager.initiatePurchaseFlow(sku, skuType);
    }

    public void queryPurchases(PurchaseQueryListener listener) {
        billingManager.queryPurchases(listener);
    }

    public void querySkuDetails(String skuType, List<String> skuList, SkuDetailsResponseListener listener) {
        billingManager.querySkuDetailsAsync(skuType, skuList, listener);
    }

    /**
     * Runs all purchases of the store through the server validation again.
     */
    public void refreshPurchases() {
        // With a null listener the purchases only go through validation, and no one is called
        // back.
        billingManager.queryPurchases(null);
    }

    /**
     * The login and purchase dialogs clear this as they close.
     */
    public void setDialogIsOpen(boolean dialogIsOpen) {
        // While this is true, AccessDeniedEvent opens no further dialog.
        this.dialogIsOpen = dialogIsOpen;
    }

    public void showInstructionsFragment() {
        // Already there, also after a restore, so no second copy is added.
        if (getSupportFragmentManager().findFragmentByTag(INSTRUCTIONS_FRAGMENT_TAG) != null) {
            return;
        }
        findViewById(R.id.instructions_container).setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.instructions_container, new InstructionsFragment(), INSTRUCTIONS_FRAGMENT_TAG)
                .commit();
    }

    /**
     * The view model answers whether the title picker follows the instructions.
     */
    public void startRemoveInstructionsFragmentFlow() {
        viewModel.removeInstructionsPage();
    }

    private void removeInstructionsFragment(boolean showTitlePicker) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(INSTRUCTIONS_FRAGMENT_TAG);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
        findViewById(R.id.instructions_container).setVisibility(View.GONE);
        if (showTitlePicker) {
            showUserTitlePicker();
        }
    }

    private void showUserTitlePicker() {
        // The tag keeps a second picker from opening when both picker flows emit.
        if (getSupportFragmentManager().findFragmentByTag(USER_TITLE_PICKER_TAG) == null) {
            new UserTitlePickerDialog().show(getSupportFragmentManager(), USER_TITLE_PICKER_TAG);
        }
    }

    /**
     * Offers to rate the app in the store, as the settings row does; the offer counts as made.
     */
    private void showRatingsDialog(RatingsManager ratingsManager) {
        // Counted as soon as the dialog is shown, so dismissing it also counts.
        ratingsManager.userMaybeRatedApp();
        new AlertDialog.Builder(this)
                .setTitle(R.string.label_rate_app)
                .setMessage(R.string.rate_app_message)
                .setPositiveButton(R.string.rate_app_now, (dialog, which) -> {
                    try {
                        // The store scheme needs an app that handles it. Without one, the store's
                        // web page opens instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                    }
                })
                .setNegativeButton(R.string.rate_app_later, null)
                .show();
    }

    private void showSubscriptionDialog() {
        // Skipped while a fragment tagged with the dialog's simple name exists, so the
        // subscription and trial events do not stack dialogs.
        if (getSupportFragmentManager().findFragmentByTag(SubscriptionModalDialog.class.getSimpleName()) == null) {
            SubscriptionModalDialog.newInstance().show(this);
        }
    }

    /**
     * Keeps the config for this activity and the process, and applies what depends on it.
     */
    private void setAppConfig(AppConfig appConfig) {
        // Kept in three places: this activity's data, the cache under AppConfig.class, and the
        // application. onCreate reads the application's copy to decide whether to build the tabs
        // at once.
        getPersistentData().appConfig = appConfig;
        PersistentDataCache.put(this, AppConfig.class, appConfig);
        SyneniaReaderApplication.setAppConfig(appConfig);
        // Set before anything else is fetched under the new config.
        SyneniaContentApi.setMediaHost(appConfig.mediaHost);

        Preferences.setTopbarColor(appConfig.parsedTopBarBackgroundColor(Preferences.getTopbarColor()));
        Preferences.setProducts(appConfig.hasProducts());

        // The tabs are built only once per activity. Later configs change colours and settings but
        // not the set of tabs, so a custom page enabled later shows up only in a new activity.
        if (adapter == null) {
            setupTabs(appConfig);
        }
        // The accent colour is the fallback tint. Unselected tabs are always gray.
        int tintColor = appConfig.parsedTabBarTintColor(ContextCompat.getColor(this, R.color.accent));
        // ColorStateList takes the first state set that matches, so the selected set must come
        // before the empty set, which matches everything else.
        tabLayout.setTabIconTint(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
                new int[]{tintColor, Color.GRAY}));
        // Gray when unselected, the tint when selected.
        tabLayout.setTabTextColors(Color.GRAY, tintColor);
    }

    /**
     * The tabs are built once per activity, as soon as a config is known, so the custom page is
     * there from the start.
     */
    private void setupTabs(AppConfig appConfig) {
        customTab = findCustomTab(appConfig);
        boolean useCustom = customTab != null;
        // tabIds[position] must follow the adapter's page order for the same useCustom, since
        // setupTab names each tab by its position.
        tabIds = useCustom
                ? new long[]{StartPageAdapter.ID_START_PAGE, StartPageAdapter.ID_ARCHIVE, StartPageAdapter.ID_MY_CONTENT,
                StartPageAdapter.ID_CUSTOM, StartPageAdapter.ID_SETTINGS}
                : new long[]{StartPageAdapter.ID_START_PAGE, StartPageAdapter.ID_ARCHIVE, StartPageAdapter.ID_MY_CONTENT,
                StartPageAdapter.ID_SETTINGS};

        adapter = new StartPageAdapter(this, useCustom);
        viewPager.setAdapter(adapter);
        // attach calls setupTab for each position, so tabIds and customTab must be set before it.
        new TabLayoutMediator(tabLayout, viewPager, this::setupTab).attach();
    }

    private void setupTab(TabLayout.Tab tab, int position) {
        long id = tabIds[position];
        if (id == StartPageAdapter.ID_START_PAGE) {
            tab.setText(R.string.tab_start_page).setIcon(R.drawable.ic_tab_news);
        } else if (id == StartPageAdapter.ID_ARCHIVE) {
            tab.setText(R.string.tab_archive).setIcon(R.drawable.ic_search);
        } else if (id == StartPageAdapter.ID_MY_CONTENT) {
            tab.setText(R.string.label_my_content).setIcon(R.drawable.ic_issue_download);
        } else if (id == StartPageAdapter.ID_CUSTOM) {
            // Reached only with a custom tab, since ID_CUSTOM is in tabIds only when customTab is
            // not null.
            tab.setText(customTab.getTabName(getResources().getConfiguration().locale))
                    .setIcon(customTab.getTabIcon(this));
        } else {
            tab.setText(R.string.tab_settings).setIcon(R.drawable.ic_tab_tools);
        }
    }

    private void onAppConfigData(AppConfigData appConfigData) {
        // Titles and title groups follow a config fetched from the server; a failed fetch keeps
        // the ones known.
        if (appConfigData.fetchedOnline && appConfigData.appConfig != null) {
            // The callback is empty because the result is not used here.
            TitleCache.update(false, (titles, titleGroups) -> { });
            // Queued on ApiRequestHandler, not run here.
            ApiRequestHandler.postRequest(this::fetchCustomStrings);
        }
        if (appConfigData.appConfig != null) {
            setAppConfig(appConfigData.appConfig);
        } else if (adapter == null) {
            setupTabs(getPersistentData().getAppConfig());
        }
    }

    /**
     * The server's texts and links for the dialogs, kept in custom_content.json for
     * CustomContentCollection.
     */
    private void fetchCustomStrings() {
        try {
            SyneniaContentApi.requestCustomStrings();
        } catch (Exception e) {
            Log.w(TAG, "Custom strings not fetched", e);
        }
    }

    /**
     * Title ids of the downloaded issues, the ones automatic deletion looks at.
     */
    private List<Integer> getDownloadedTitleIds() {
        // A set, so a title with several downloaded issues is listed once.
        Set<Integer> titleIds = new HashSet<>();
        for (IssueInfo issueInfo : IssueInfoCache.getDownloadedIssues()) {
            titleIds.add(issueInfo.getTitleId());
        }
        return new ArrayList<>(titleIds);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_page);

        // Instructions restored with the fragments keep their container shown.
        if (getSupportFragmentManager().findFragmentByTag(INSTRUCTIONS_FRAGMENT_TAG) != null) {
            findViewById(R.id.instructions_container).setVisibility(View.VISIBLE);
        }

        viewPager = findViewById(R.id.start_page_pager);
        // Swiping belongs to the carousels of the start page; tabs change by the tab bar only.
        viewPager.setUserInputEnabled(false);
        tabLayout = findViewById(R.id.start_page_tabs);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab's text, slugified, is the analytics name, so the custom tab reports the
                // name shown in the current locale.
                Analytics.sendAppTabView(StartPageActivity.this, Analytics.slugify(String.valueOf(tab.getText())));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // The titles stored on disk, until the fetch after the config brings the current ones.
        if (TitleCache.getTitles().isEmpty()) {
            TitleCache.initialize();
        }

        viewModel = new ViewModelProvider(this).get(StartPageViewModel.class);
        // Destroyed in onDestroy.
        billingManager = new BillingManager(this, billingUpdatesListener);
        // Unregistered in onDestroy. Registering also delivers the current sticky state at once.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // A stored config builds the tabs at once; otherwise the first fetch result does.
        if (SyneniaReaderApplication.getAppConfig() != null) {
            setAppConfig(getPersistentData().getAppConfig());
        }

        // Subscribed before the page load below, which may emit at once.
        viewModel.appConfigData
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(this::onAppConfigData);
        viewModel.openShowInstructionsFlow
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(o -> showInstructionsFragment());
        viewModel.removeInstructionsPageFlow
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(this::removeInstructionsFragment);
        viewModel.openSelectedTitlePickerFlow
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(o -> showUserTitlePicker());
        viewModel.openUserTitlePickerFlow
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(o -> showUserTitlePicker());

        // Work done once per launch, not again when the activity is recreated.
        if (savedInstanceState == null) {
            Analytics.sendAppOpen(this);
            viewModel.pageLoad();
            viewModel.registerDeviceAndPushNotification();
            if (userManager.isLoggedIn()) {
                ApiRequestHandler.postRequest(new UserTokenValidJob());
            }
            // Deletes downloads older than the automatic delete setting; the job does nothing when
            // it is off. The list of downloads follows what is left.
            ApiRequestHandler.postRequest(() -> {
                new DeleteOldIssuesJob(getDownloadedTitleIds()).run();
                SyneniaIssueManager.getInstance().syncDownloadedIssues();
            });
            SyneniaReaderApplication.getInstance().adsManager.clearOldItems().subscribeOn(Schedulers.io()).subscribe();
        } else {
            // Restored: the instructions come back with the fragments, only the config is fetched.
            viewModel.fetchAppConfig(false);
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate. A receiver left registered would leak this
        // activity.
        unregisterReceiver(connectivityReceiver);
        billingManager.destroy();
        super.onDestroy();
    }

    /**
     * Posted when an issue the user opened is ready: it opens in the reader of its reading mode, at
     * the start of the part opened, if any.
     */
    public void onEventMainThread(OpenIssueEvent event) {
        Issue issue = event.mIssue;
        // part may be null. The event's article, or failing that its page number, then decides
        // where the issue opens.
        IssuePart part = issue.getIssuePartById(event.partId);
        if (issue.getReadingMode() == ReadingMode.HTML) {
            // An HTML issue always opens in the article reader, at the part's first article when a
            // part is given.
            ArticleReaderActivity.startActivity(this, event.mContextIssueIdentifier, issue,
                    part != null ? part.getFirstArticleId() : event.articleId);
        } else if (event.articleId > 0) {
            ReplicaActivity.startArticleActivity(this, event.mContextIssueIdentifier, issue.getIdentifier(), event.articleId);
        } else if (part != null) {
            ReplicaActivity.startActivity(this, event.mContextIssueIdentifier, issue.getIdentifier(), part.getFirstSpreadId());
        } else {
            ReplicaActivity.startActivity(this, event.mContextIssueIdentifier, issue.getIdentifier(), -1, event.pageNr);
        }
    }

    /**
     * The server refused the issue (or the titles). The issue is offered for sale when the app sells
     * it (the purchase dialog also offers the login to a guest); otherwise the login is offered, and
     * the request is tried again after it.
     */
    public void onEventMainThread(AccessDeniedEvent event) {
        // One dialog at a time. Refusals that come while it is open are dropped, not queued.
        if (dialogIsOpen) {
            return;
        }
        AppConfig appConfig = getPersistentData().getAppConfig();
        // A purchase needs the issue's cached info. A refusal without an identifier, or for an
        // issue not in the cache, goes to the login instead.
        IssueInfo issueInfo = event.mIssueIdentifier != null ? IssueInfoCache.get(event.mIssueIdentifier) : null;

        if (appConfig.hasProducts() && issueInfo != null) {
            dialogIsOpen = true;
            // Kept for PurchaseValidationEvent. Each new purchase dialog replaces it.
            purchaseRetry = event.mOnRetry;
            PurchaseModalDialog.newInstance(issueInfo, event.mOnRetry).show(this);
        } else if (appConfig.appHasLogin) {
            dialogIsOpen = true;
            Analytics.sendNoAccessLoginRequired(this);
            if (event.mOnRetry != null) {
                AuthorityFactory.getAuthority().login(event.mOnRetry);
            } else {
                AuthorityFactory.getAuthority().login();
            }
        }
    }

    /**
     * A confirmed purchase opens the issue it was made for; one the server refused is told.
     */
    public void onEventMainThread(PurchaseValidationEvent event) {
        if (!event.isSuccess()) {
            // The retry is kept, so a later confirmed purchase still opens the issue.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.purchase_not_confirmed)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else if (purchaseRetry != null) {
            purchaseRetry.run();
            // Cleared after running, so a second confirmation does not open the issue again.
            purchaseRetry = null;
        }
    }

    public void onEventMainThread(SubscriptionRequiredEvent event) {
        // Posted sticky; handled once here.
        EventBus.getDefault().removeStickyEvent(event);
        Analytics.sendNoAccessNoSubscription(this);
        showSubscriptionDialog();
    }

    public void onEventMainThread(TrialPeriodExpiredEvent event) {
        // Removed as in the subscription case, so it is handled only once.
        EventBus.getDefault().removeStickyEvent(event);
        Analytics.sendNoAccessTrialExpired(this);
        showSubscriptionDialog();
    }

    @Override
    public void onOpenLoginPageButtonClicked() {
        AuthorityFactory.getAuthority().login();
    }

    @Override
    public void onPause() {
        // Cleared before super, so runWhenResumed queues from here on.
        isResumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set after super.onResume, so queued work runs on a resumed activity.
        isResumed = true;
        // A runnable that calls runWhenResumed runs its work at once, since isResumed is true.
        // isResumed is checked on each round.
        while (isResumed && !runWhenResumedQueue.isEmpty()) {
            // Removed before it runs, so a runnable that throws is not run again.
            runWhenResumedQueue.remove(0).run();
        }
        viewModel.reloadThumbnailsIfNeeded();
        // A new manager on every resume, so the question is asked again each time.
        RatingsManager ratingsManager = new RatingsManagerImpl(new RatingsStorage(this));
        ratingsManager.shouldShowRatingsDialog()
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(show -> {
                    if (show) {
                        showRatingsDialog(ratingsManager);
                    }
                });
    }
}
