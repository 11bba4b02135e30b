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

import unnamed.cg0;
import unnamed.gu0;
import unnamed.hu0;
import unnamed.ig0;
import unnamed.ln;
import unnamed.ng0;
import unnamed.oo;
import unnamed.pl0;
import unnamed.ql0;

/**
 * Screen state for the start page; one-shot events are pushed into private subjects and exposed as
 * public flows delivered on the thread from cg0.b().
 */
public class StartPageViewModel extends AutoDisposeViewModel {

    private static final String TAG = "StartPageViewModel";

    private final AppConfigurationManager appConfigurationManager =
            AppConfigurationManager.getInstance();

    private final hu0 logger = new gu0();
    private final TitleManager titleManager = TitleManagerImpl.getInstance();

    private final pl0<AppConfigData> appConfigDataSubject =
            pl0.h0();
    /**
     * Carries one AppConfigData per fetch, recording whether the config came from the network and
     * whether the fetch was a retry.
     */
    public ng0<AppConfigData> appConfigData = appConfigDataSubject.F()
            .K(cg0.b());

    public ng0<Object> updateStartPageFlow;

    private final ql0<Object> updateStartPageSubject =
            ql0.h0();

    {
        // Explicit update requests and any change in the title list both trigger a refresh
        updateStartPageFlow = ng0.J(
                updateStartPageSubject.F(),
                titleManager.observeTitles().I(t -> true))
                .K(cg0.b());
    }

    private final ql0<Object> startPageMediaUpdatedSubject =
            ql0.h0();
    public ng0<Object> startPageMediaUpdatedFlow =
            startPageMediaUpdatedSubject.F()
                    .K(cg0.b());

    private final ql0<Object> reloadThumbnailsIfNeededSubject =
            ql0.h0();
    public ng0<Object> reloadThumbnailsIfNeededFlow =
            reloadThumbnailsIfNeededSubject.F()
                    .K(cg0.b());

    private final ql0<Object> openSelectedTitlePickerSubject =
            ql0.h0();
    public ng0<Object> openSelectedTitlePickerFlow =
            openSelectedTitlePickerSubject.F()
                    .K(cg0.b());

    private final ql0<Object> openShowInstructionsSubject =
            ql0.h0();
    public ng0<Object> openShowInstructionsFlow =
            openShowInstructionsSubject.F()
                    .K(cg0.b());

    private final ql0<Object> openUserTitlePickerSubject =
            ql0.h0();

    private final ql0<Boolean> removeInstructionsPageSubject =
            ql0.h0();
    public ng0<Boolean> removeInstructionsPageFlow =
            removeInstructionsPageSubject.F()
                    .K(cg0.b());


    public ng0<Object> openUserTitlePickerFlow =
            openUserTitlePickerSubject.F().K(cg0.b());

    private void fetchAppConfig() {
        fetchAppConfig(false);
    }

    // The picker is shown only when user title selection is supported and none is chosen yet
    private ng0<Boolean> shouldShowTitlePicker() {
        return titleManager.supportsUserSelectedTitle()
                .I(s -> s && titleManager.getUserTitle() instanceof UserTitleSelection.NotSelected);
    }

    /**
     * A failed request is only logged, so subscribers to appConfigData get no event and any retry
     * has to come from retryClicked.
     */
    public void fetchAppConfig(boolean retry) {
        appConfigurationManager.requestAppConfiguration(retry)
                .d0(ln.a(this))
                .f(res -> appConfigDataSubject.onNext(
                                new AppConfigData(res.fetchedOnline, retry, res.appConfig)),
                        e -> logger.d(TAG, "Failed to fetch app config", e)
                );
    }


    /**
     * Always starts a config fetch; on a first launch the instructions open instead of any title
     * check, so the title picker is only considered on later launches.
     */
    public void pageLoad() {
        fetchAppConfig();
        if (!Preferences.hasAppStartedBefore()) {
            openShowInstructionsSubject.onNext(true);

        } else {
            shouldShowTitlePicker()
                    .d0(ln.a(this))
                    .c(s -> {
                        if (s)
                            openSelectedTitlePickerSubject.onNext(true);
                    });
        }
    }

    /**
     * Runs off the calling thread; with no stored token nothing is sent, and a failing report is
     * only logged.
     */
    public void registerDeviceAndPushNotification() {
        ApiRequestHandler.postRequest(() -> {
            String oldToken = Preferences.getFirebaseInstanceId();
            if (!oldToken.isEmpty()) {
                try {
                    ApiEmptyResponse response = SyneniaContentApi.sendReport(oldToken);
                    // Notification registration happens only on a first launch and only after the
                    // report call succeeds.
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
     * Emits whether the title picker should follow once the instructions page is removed, using
     * the same rule as pageLoad.
     */
    public void removeInstructionsPage() {
        shouldShowTitlePicker()
                .d0(ln.a(this))
                .c(b -> removeInstructionsPageSubject.onNext(b));
    }



    @Override
    public ig0 requestScope() {
        return oo.a(this);
    }

    public void retryClicked() {
        fetchAppConfig(true);
    }

    /**
     * Unlike shouldShowTitlePicker, this ignores whether a title is already chosen.
     */
    public ng0<Boolean> showTitlePicker() {
        return titleManager.supportsUserSelectedTitle()
                .K(cg0.b());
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
