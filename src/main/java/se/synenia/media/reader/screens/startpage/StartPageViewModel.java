/*
 * Holds start-page state and turns UI calls and title changes into one-shot events for the screen.
 * Public methods push values into private subjects, and the matching public observables hide those
 * subjects and deliver on the main thread, so the screen can only listen. App configuration goes
 * through a BehaviorSubject, so a late subscriber still gets the latest result. The other events
 * are dropped if nobody is listening when they fire. Rx work started here is tied to the view
 * model lifecycle through AutoDispose and requestScope.
 */
package se.synenia.media.reader.screens.startpage;

import android.util.Log;

import se.synenia.media.reader.appconfigurationmanager.AppConfigurationManager;
import se.synenia.media.reader.net.ApiEmptyResponse;
import se.synenia.media.reader.net.SyneniaContentApi;
import se.synenia.media.reader.net.apiRequestHandle.ApiRequestHandler;
import se.synenia.media.reader.net.authenticator.RegisterNotificationHelper;
import se.synenia.media.reader.titlemanager.TitleManager;
import se.synenia.media.reader.titlemanager.TitleManagerImpl;
import se.synenia.media.reader.titlemanager.model.UserTitleSelection;
import se.synenia.media.reader.utils.AutoDisposeViewModel;
import se.synenia.media.reader.utils.Preferences;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import unnamed.DefaultLogger;
import unnamed.Logger;
import io.reactivex.rxjava3.core.CompletableSource;
import autodispose2.AutoDispose;
import io.reactivex.rxjava3.core.Observable;
import autodispose2.lifecycle.LifecycleScopes;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;

/**
 * Screen state for the start page; one-shot events are pushed into private subjects and exposed as
 * public flows delivered on the thread from AndroidSchedulers.mainThread().
 */
public class StartPageViewModel extends AutoDisposeViewModel {

    private static final String TAG = "StartPageViewModel";

    private final AppConfigurationManager appConfigurationManager =
            AppConfigurationManager.getInstance();

    private final Logger logger = new DefaultLogger();
    private final TitleManager titleManager = TitleManagerImpl.getInstance();

    /**
     * Keeps the last AppConfigData, so a screen that subscribes after a fetch still receives it.
     */
    private final BehaviorSubject<AppConfigData> appConfigDataSubject =
            BehaviorSubject.create();
    public Observable<AppConfigData> appConfigData = appConfigDataSubject.hide()
            .observeOn(AndroidSchedulers.mainThread());

    public Observable<Object> updateStartPageFlow;

    /**
     * Must stay declared above the initializer block below, because field initializers and
     * initializer blocks run in textual order; otherwise the block would merge a null subject.
     */
    private final PublishSubject<Object> updateStartPageSubject =
            PublishSubject.create();

    {
        // Explicit update requests and any change in the title list both trigger a refresh
        updateStartPageFlow = Observable.merge(
                updateStartPageSubject.hide(),
                titleManager.observeTitles().map(t -> true))
                .observeOn(AndroidSchedulers.mainThread());
    }

    private final PublishSubject<Object> startPageMediaUpdatedSubject =
            PublishSubject.create();
    public Observable<Object> startPageMediaUpdatedFlow =
            startPageMediaUpdatedSubject.hide()
                    .observeOn(AndroidSchedulers.mainThread());

    private final PublishSubject<Object> reloadThumbnailsIfNeededSubject =
            PublishSubject.create();
    public Observable<Object> reloadThumbnailsIfNeededFlow =
            reloadThumbnailsIfNeededSubject.hide()
                    .observeOn(AndroidSchedulers.mainThread());

    private final PublishSubject<Object> openSelectedTitlePickerSubject =
            PublishSubject.create();
    public Observable<Object> openSelectedTitlePickerFlow =
            openSelectedTitlePickerSubject.hide()
                    .observeOn(AndroidSchedulers.mainThread());

    private final PublishSubject<Object> openShowInstructionsSubject =
            PublishSubject.create();
    public Observable<Object> openShowInstructionsFlow =
            openShowInstructionsSubject.hide()
                    .observeOn(AndroidSchedulers.mainThread());

    private final PublishSubject<Object> openUserTitlePickerSubject =
            PublishSubject.create();

    private final PublishSubject<Boolean> removeInstructionsPageSubject =
            PublishSubject.create();
    public Observable<Boolean> removeInstructionsPageFlow =
            removeInstructionsPageSubject.hide()
                    .observeOn(AndroidSchedulers.mainThread());


    public Observable<Object> openUserTitlePickerFlow =
            openUserTitlePickerSubject.hide().observeOn(AndroidSchedulers.mainThread());

    /**
     * Plain load, so the emitted AppConfigData reports retry as false.
     */
    private void fetchAppConfig() {
        fetchAppConfig(false);
    }

    // The picker is shown only when user title selection is supported and none is chosen yet
    private Observable<Boolean> shouldShowTitlePicker() {
        // The current selection is read inside map, so each emission of the support flag re-checks
        // the selection as it is at that moment.
        return titleManager.supportsUserSelectedTitle()
                .map(s -> s && titleManager.getUserTitle() instanceof UserTitleSelection.NotSelected);
    }

    /**
     * Requests configuration and wraps the result with its online flag and the given retry flag.
     * On failure only a log entry is written, and appConfigData keeps its previous value, so the
     * screen sees no new event.
     */
    public void fetchAppConfig(boolean retry) {
        appConfigurationManager.requestAppConfiguration(retry)
                .to(AutoDispose.autoDisposable(this))
                .subscribe(res -> appConfigDataSubject.onNext(
                                new AppConfigData(res.fetchedOnline, retry, res.appConfig)),
                        e -> logger.log(TAG, "Failed to fetch app config", e)
                );
    }


    /**
     * Starts a config fetch, then takes one of two paths. Before the first app start the
     * instructions page is requested; otherwise the title picker is requested each time
     * shouldShowTitlePicker emits true.
     */
    public void pageLoad() {
        fetchAppConfig();
        if (!Preferences.hasAppStartedBefore()) {
            openShowInstructionsSubject.onNext(true);

        } else {
            shouldShowTitlePicker()
                    .to(AutoDispose.autoDisposable(this))
                    .subscribe(s -> {
                        if (s)
                            openSelectedTitlePickerSubject.onNext(true);
                    });
        }
    }

    /**
     * Runs through ApiRequestHandler. With a stored token it sends a report, and it registers for
     * notifications only on the first app start with a successful response. An empty token skips
     * the request, and any exception is logged at debug level instead of being passed on.
     */
    public void registerDeviceAndPushNotification() {
        ApiRequestHandler.postRequest(() -> {
            String oldToken = Preferences.getFirebaseInstanceId();
            if (!oldToken.isEmpty()) {
                try {
                    ApiEmptyResponse response = SyneniaContentApi.sendReport(oldToken);
                    if (!Preferences.hasAppStartedBefore() && response.indicatesSuccess()) {
                        RegisterNotificationHelper.registerNotification();
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Could not get report " + e.getCause(), e);
                }
            }
        });
    }

    public void reloadThumbnailsIfNeeded(){
        reloadThumbnailsIfNeededSubject.onNext(true);
    }

    /**
     * Emits whether the title picker should follow the instructions page, for example false when
     * user selection is unsupported or a title is already chosen.
     */
    public void removeInstructionsPage() {
        shouldShowTitlePicker()
                .to(AutoDispose.autoDisposable(this))
                .subscribe(b -> removeInstructionsPageSubject.onNext(b));
    }



    /**
     * Subscriptions made with autoDisposable(this) end according to the view model's lifecycle
     * scope.
     */
    @Override
    public CompletableSource requestScope() {
        return LifecycleScopes.resolveScopeFromLifecycle(this);
    }

    /**
     * Same fetch as pageLoad, but marked as a retry in the emitted AppConfigData.
     */
    public void retryClicked() {
        fetchAppConfig(true);
    }

    /**
     * Reports only whether user title selection is supported, without the not-yet-selected check
     * that shouldShowTitlePicker adds.
     */
    public Observable<Boolean> showTitlePicker() {
        return titleManager.supportsUserSelectedTitle()
                .observeOn(AndroidSchedulers.mainThread());
    }

    public void startPageMediaUpdated() {
        startPageMediaUpdatedSubject.onNext(true);
    }

    public void updateStartPage() {
        updateStartPageSubject.onNext(true);
    }

    public void userTitlePickerClicked() {
        openUserTitlePickerSubject.onNext(true);
    }
}
