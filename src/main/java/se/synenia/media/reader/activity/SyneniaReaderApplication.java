/*
 * Holds process-wide reader state in a single static instance: the device UUID, the activity and
 * issue in focus, and the app config, which is parsed from storage on first request and then
 * cached. onCreate runs startup in a fixed order: security provider, caches, device id and
 * migration, text-to-speech, and then the API router built from the config. The title, issue and
 * ads managers all receive that one router. When the config cannot be loaded, a restart of the
 * start page is scheduled and the process exits.
 */
package se.synenia.media.reader.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDexApplication;
import androidx.work.Configuration;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.util.UUID;

import se.synenia.media.reader.FlavorConfig;
import se.synenia.media.reader.ads.AdsManager;
import se.synenia.media.reader.ads.api.AdsRouterApi;
import se.synenia.media.reader.ads.hasadsloader.AppConfigHasAdsLoader;
import se.synenia.media.reader.ads.storage.AdsDbStorage;
import se.synenia.media.reader.api.ApiFactory;
import se.synenia.media.reader.api.router.PrenlyApiRouter;
import se.synenia.media.reader.appconfigurationmanager.AppConfigurationManager;
import se.synenia.media.reader.appupdatemanager.SyneniaUpdateManager;
import se.synenia.media.reader.appupdatemanager.storage.SyneniaUpdateManagerStorage;
import se.synenia.media.reader.archivefiltermanager.ArchiveFilterManagerImpl;
import se.synenia.media.reader.automaticdownloadmanager.AutomaticDownloadManagerImpl;
import se.synenia.media.reader.automaticdownloadmanager.storage.AutomaticDownloadPreferenceStorage;
import se.synenia.media.reader.expansion.ExpansionFileDownloader;
import se.synenia.media.reader.issuemanager.SyneniaIssueManager;
import se.synenia.media.reader.model.AppConfig;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.net.authorization.AuthorityFactory;
import se.synenia.media.reader.replica.renderer.cache.RenderCache;
import se.synenia.media.reader.time.SystemTimeManager;
import se.synenia.media.reader.titlemanager.TitleManagerImpl;
import se.synenia.media.reader.titlemanager.api.TitleApiImpl;
import se.synenia.media.reader.titlemanager.storage.TitleStoragePreferences;
import se.synenia.media.reader.utils.DeviceUuidFactory;
import se.synenia.media.reader.utils.StorageUtils;

import unnamed.DefaultLogger;
import unnamed.Logger;
import unnamed.TtsManager;

/**
 * Application singleton holding process-wide state: device id, current activity and issue, cached
 * app config, and the ads manager set up in onCreate. It gives WorkManager its configuration, so
 * WorkManager starts on first use.
 */
public class SyneniaReaderApplication extends MultiDexApplication implements Configuration.Provider {
  private final static String TAG = SyneniaReaderApplication.class.getSimpleName();

  /**
   * Set by the constructor, so the framework-created application becomes the shared instance;
   * getInstance creates one only while this is still null.
   */
  private static SyneniaReaderApplication instance;

  private Logger logger;
  private DeviceUuidFactory deviceUuidFactory = null;
  /**
   * Null until onCreate runs; getDeviceUuidString dereferences it, so that method may only be
   * called after startup.
   */
  private UUID deviceUuid = null;
  private Activity currentActivity = null;
  private IssueIdentifier contextIssueIdentifier = null;
  private Issue currentIssue = null;
  /**
   * Cached config; null means it has not been loaded yet, or loading failed, and doGetAppConfig
   * will read storage again.
   */
  private AppConfig appConfig = null;
  private TtsManager ttsManager = null;

  /**
   * Assigned near the end of onCreate, so it stays null for code that runs before then.
   */
  public AdsManager adsManager = null;

  public SyneniaReaderApplication() {
    instance = this;
    logger = new DefaultLogger();
  }

  /**
   * The first call parses the stored JSON and passes it to AuthorityFactory, and later calls
   * return the cached object. Any exception in loading, parsing or the authority update goes to
   * the restart path, which ends the process instead of returning.
   */
  private AppConfig doGetAppConfig() {
    if (appConfig == null) {
      try {
        appConfig = AppConfig.fromJson(StorageUtils.loadAppConfig());
        AuthorityFactory.updateAuthorityFromConfig(appConfig);
      } catch (Exception e) {
        doHandleMissingAppConfig();
      }
    }
    return appConfig;
  }

  private void doHandleMissingAppConfig() {
    Intent intent = new Intent(getApplicationContext(), StartPageActivity.class);
    intent.putExtra("crash", true);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    // One-shot pending intent for the start page with the crash extra; the new-task and clear
    // flags make the activity start in a fresh task.
    PendingIntent pendingIntent =
        PendingIntent.getActivity(getInstance().getBaseContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
    AlarmManager mgr = (AlarmManager) getInstance().getBaseContext().getSystemService(Context.ALARM_SERVICE);
    // The alarm is held by the system, not by this process, so it fires 100 ms later even though
    // the process exits below.
    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
    // Finishes the current activity's task when one has been set; the exit is reached either way.
    Activity activity = getCurrentActivity();
    if (activity != null) {
      activity.finishAffinity();
    }
    // Status 2 ends the process, so doGetAppConfig does not go on to return a null config after
    // this call.
    System.exit(2);
  }

  public static AppConfig getAppConfig() {
    return getInstance().doGetAppConfig();
  }

  public static Context getContext() {
    return getInstance().getApplicationContext();
  }

  public static IssueIdentifier getContextIssueIdentifier() {
    return getInstance().contextIssueIdentifier;
  }

  public static Activity getCurrentActivity() {
    return getInstance().currentActivity;
  }

  public static Issue getCurrentIssue() {
    return getInstance().currentIssue;
  }

  public static String getDeviceUuidString() {
    // Appends a fixed suffix to the device UUID, so the result changes only when the UUID changes.
    return getInstance().deviceUuid.toString() + "_64588e1e7698a873";
  }

  /**
   * Returns the registered instance; if there is none, it creates a bare one outside the
   * framework, which has not run onCreate, and logs a warning.
   */
  public static SyneniaReaderApplication getInstance() {
    if (instance == null) {
      instance = new SyneniaReaderApplication();
      new DefaultLogger().warn(TAG, "Application was create in an unconventional way.");
    }
    return instance;
  }

  public static void handleMissingAppConfig() {
    getInstance().doHandleMissingAppConfig();
  }

  public static void setAppConfig(AppConfig appConfig) {
    // Later getAppConfig calls return this config without reading storage, and the authority is
    // refreshed to match it.
    getInstance().appConfig = appConfig;
    AuthorityFactory.updateAuthorityFromConfig(appConfig);
  }

  public static void setCurrentActivity(Activity activity) {
    getInstance().currentActivity = activity;
  }

  public static void setCurrentIssue(IssueIdentifier issueIdentifier, Issue issue) {
    // The identifier and the issue are always set together, so the two getters describe the same
    // issue.
    getInstance().contextIssueIdentifier = issueIdentifier;
    getInstance().currentIssue = issue;
  }

  @NonNull
  @Override
  public Configuration getWorkManagerConfiguration() {
    return new Configuration.Builder().build();
  }

  private void updateAppIfNeeded() {
    SyneniaUpdateManager syneniaUpdateManager = new SyneniaUpdateManager(
        logger,
        new SyneniaUpdateManagerStorage(),
        AppConfigurationManager.getInstance()
    );
    syneniaUpdateManager.migrateIfNeeded();
  }

  @Override
  public void onCreate() {
    super.onCreate();


    // The Play Services security provider is installed only on KitKat and older; a failure is
    // logged and startup continues.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
      try {
        ProviderInstaller.installIfNeeded(this);
      } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
        logger.error(TAG, "ProviderInstaller failed", e);
      }
    }

    new ArchiveFilterManagerImpl().resetIssueFilters();
    RenderCache.instance.init(this);

    deviceUuidFactory = new DeviceUuidFactory(this);
    // Read before the flavor migrator and before any manager is set up, so getDeviceUuidString
    // works from this point on.
    deviceUuid = deviceUuidFactory.getDeviceUuid();
    new FlavorConfig().getAppMigrator(this).migrate();

    ttsManager = TtsManager.getInstance();
    ttsManager.init(this, "default", new ExpansionFileDownloader(logger));

    // Setup title api
    AppConfig appConfig = getAppConfig();
    // If the config above failed to load, the process has already exited; otherwise the config
    // builds the API that this router wraps, and the title, issue and ads managers below share
    // this single router.
    PrenlyApiRouter apiRouter = PrenlyApiRouter.getInstance();
    apiRouter.setup(ApiFactory.createApi(appConfig));
    TitleManagerImpl.getInstance().setup(
        new TitleStoragePreferences(getContext()),
        new AutomaticDownloadManagerImpl(
            new AutomaticDownloadPreferenceStorage()), new TitleApiImpl(apiRouter)
    );

    SyneniaIssueManager.getInstance().setup(apiRouter);

    // Setup ad manager for router api
    AdsDbStorage adsDbStorage = new AdsDbStorage(new SystemTimeManager());
    // Ads are requested through the shared router and kept in a database store that takes its time
    // from the system clock.
    adsManager = new AdsManager(
        new DefaultLogger(), new AdsRouterApi(apiRouter),
        adsDbStorage, new AppConfigHasAdsLoader(AppConfigurationManager.getInstance())
    );

    // The update manager's migration check runs last, after every manager above has been set up.
    updateAppIfNeeded();
  }
}
