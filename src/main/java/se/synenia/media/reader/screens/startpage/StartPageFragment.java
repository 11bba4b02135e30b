package se.synenia.media.reader.screens.startpage;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import se.synenia.media.reader.R;
import se.synenia.media.reader.event.OrientationChangedEvent;
import se.synenia.media.reader.event.StartPageAskRemoveIssueEvent;
import se.synenia.media.reader.event.UpdateComponentsEvent;
import se.synenia.media.reader.event.net.NoInternetConnectionEvent;
import se.synenia.media.reader.fragment.BaseFragment;
import se.synenia.media.reader.issuemanager.SyneniaIssueManager;
import se.synenia.media.reader.job.FetchIssueListsJob;
import se.synenia.media.reader.job.FetchStartPageJob;
import se.synenia.media.reader.model.AppConfig;
import se.synenia.media.reader.model.StartPageData;
import se.synenia.media.reader.net.apiRequestHandle.ApiRequestHandler;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.titlemanager.TitleManagerImpl;
import se.synenia.media.reader.titlemanager.model.UserTitleSelection;
import se.synenia.media.reader.utils.ErrorDialogBuilder;
import se.synenia.media.reader.widget.startpage.HideSwipeToRefreshEvent;
import se.synenia.media.reader.widget.startpage.OfflineStatusLayout;
import se.synenia.media.reader.widget.startpage.StartPageView;
import se.synenia.media.reader.widget.startpage.UpdateBannerImageEvent;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

/**
 * The start page tab. The layout comes from the start page package named by the app config
 * (start_page_archive), read from disk first and downloaded when missing, or from the start page
 * the config carries itself. The view model is shared with the hosting activity.
 */
public class StartPageFragment extends BaseFragment {

    private StartPageViewModel viewModel;
    private StartPageView startPageView = null;
    /**
     * Handed to the components only for the first build after a restore, since component state
     * is keyed by the order of the parts.
     */
    private Bundle savedState = null;
    private StartPageData shownStartPageData = null;
    private UserTitleSelection shownUserTitle = null;
    private int orientation;

    public static StartPageFragment newInstance() {
        return new StartPageFragment();
    }

    /**
     * Reads the package for the checksum. With onlyCached, a missing package falls back to the
     * newest one on disk; otherwise it is downloaded, and the refresh indicator stops when done.
     */
    private void loadStartPage(String checksum, boolean onlyCached) {
        new FetchStartPageJob(checksum, onlyCached) {
            @Override
            public void onFetched(StartPageData startPageData, String fetchedChecksum, String dir) {
                // The view may be gone by the time the fetch ends, and the result is then dropped.
                if (startPageView == null) {
                    return;
                }
                if (startPageData != null) {
                    showStartPage(fetchedChecksum, startPageData);
                }
                // A cached read is not a refresh, so it neither announces new media nor stops the
                // refresh indicator.
                if (!onlyCached) {
                    viewModel.startPageMediaUpdated();
                    startPageView.viewRefreshed();
                }
            }

            @Override
            public void onFailed() {
                // Called on the background thread.
                Dispatch.async.main(() -> {
                    // This is checked again on the main thread, since the view may be destroyed
                    // before the posted block runs.
                    if (startPageView != null && !onlyCached) {
                        startPageView.viewRefreshed();
                    }
                });
            }
        }.execute();
    }

    private void onAppConfigData(AppConfigData data) {
        AppConfig appConfig = data.appConfig;
        if (appConfig != null && appConfig.startPageArchive != null) {
            // A config that was not fetched online only reads the package from disk. An online one
            // may download it.
            loadStartPage(appConfig.startPageArchive, !data.fetchedOnline);
        } else {
            // Without a package name, the config's own start page is shown with no checksum.
            if (appConfig != null && appConfig.startPage != null) {
                showStartPage(null, appConfig.startPage);
            }
            // No download follows here, so the refresh indicator is stopped at once.
            if (data.fetchedOnline) {
                startPageView.viewRefreshed();
            }
        }

        // A pull to refresh also reloads the issues of the components.
        if (data.fetchedOnline && data.retry) {
            // There is nothing to reload before a page has been shown.
            if (shownStartPageData != null) {
                fetchIssueLists(shownStartPageData);
            }
            EventBus.getDefault().post(new UpdateComponentsEvent());
        }
    }

    /**
     * Fetches the issues the parts show into IssueInfoCache; their data sources update the
     * components when the lists change.
     */
    private void fetchIssueLists(StartPageData startPageData) {
        for (StartPageComponentData data : startPageData.getLayout().getStartPageTitlesAndLimit()) {
            // This sends one request per component. onDone ignores the outcome, errors included.
            ApiRequestHandler.postRequest(new FetchIssueListsJob(data.getTitleIds(), data.getLimit(), data.getIssueIds(), true) {
                @Override
                public void onDone(List<Integer> fetched, List<Integer> unchanged, Map<List<Integer>, Exception> errors) {
                }
            });
        }
    }

    /**
     * Builds the page again only when the package or the user's chosen title changed, or nothing
     * is built yet (the same rule StartPageView.init keeps); the old components are released
     * first, since init leaves that to its caller.
     */
    private void showStartPage(String checksum, StartPageData startPageData) {
        UserTitleSelection userTitle = TitleManagerImpl.getInstance().getUserTitle();
        // A null checksum, for a page from the config itself, equals another null one. Such a page
        // is therefore not rebuilt while the user title stays the same.
        if (Objects.equals(checksum, startPageView.getChecksum()) && Objects.equals(userTitle, shownUserTitle)
                && !startPageView.getEntries().isEmpty()) {
            return;
        }
        startPageView.onDetach();
        startPageView.clearEntries();
        startPageView.init(checksum, startPageData, savedState);
        fetchIssueLists(startPageData);
        savedState = null;
        shownStartPageData = startPageData;
        shownUserTitle = userTitle;
    }

    /**
     * The current checksum is kept, so the page is rebuilt only if the user title changed. The
     * components are told to update either way.
     */
    private void updateStartPage() {
        if (shownStartPageData != null) {
            showStartPage(startPageView.getChecksum(), shownStartPageData);
        }
        EventBus.getDefault().post(new UpdateComponentsEvent());
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Configuration changes that keep the orientation post no event.
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
            EventBus.getDefault().post(new OrientationChangedEvent());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, which fetches the app config and hosts the instructions.
        viewModel = new ViewModelProvider(requireActivity()).get(StartPageViewModel.class);
        // This is null for a fragment created fresh, and it is kept only until the first build.
        savedState = savedInstanceState;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_start_page, container, false);
    }

    @Override
    public void onDestroyView() {
        if (startPageView != null) {
            startPageView.destroy();
            startPageView = null;
        }
        // These are cleared with the view, so a new view builds its page again.
        shownStartPageData = null;
        shownUserTitle = null;
        super.onDestroyView();
    }

    public void onEventMainThread(HideSwipeToRefreshEvent event) {
        if (startPageView != null) {
            startPageView.viewRefreshed();
        }
    }

    /**
     * A request could not reach the server: the page tells why for a few seconds.
     */
    public void onEventMainThread(NoInternetConnectionEvent event) {
        if (startPageView == null) {
            return;
        }
        OfflineStatusLayout offlineStatus = startPageView.findViewById(R.id.offline_status);
        // The message tells a missing connection apart from an unreachable server.
        offlineStatus.setText(getString(event.cause == NoInternetConnectionEvent.Cause.NO_INTERNET_CONNECTION
                ? R.string.toastmsg_no_internet_connection : R.string.offline_status_unreachable_server));
        offlineStatus.setImage(ContextCompat.getDrawable(requireContext(), R.drawable.ic_offline));
        offlineStatus.show(0.3f, 3, 0.3f);
    }

    public void onEventMainThread(StartPageAskRemoveIssueEvent event) {
        // Events can arrive while the fragment is detached, and the dialog needs an activity.
        if (getActivity() == null) {
            return;
        }
        new ErrorDialogBuilder(getActivity(), R.string.archive_delete_issue, R.string.archive_delete_issue_sub)
                .setOnCancel(Dialog::dismiss)
                .setOnOk(dialog -> {
                    SyneniaIssueManager.getInstance().deleteDownloadedIssue(event.issueInfo.getIdentifier());
                    dialog.dismiss();
                });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (startPageView != null) {
            // The components write their state into this bundle, which onCreate later passes back
            // as savedState.
            startPageView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startPageView = (StartPageView) view;
        // The orientation is stored so onConfigurationChanged can tell a rotation from other
        // changes.
        orientation = getResources().getConfiguration().orientation;

        ImageView userTitlePickerButton = view.findViewById(R.id.user_title_picker_button);
        userTitlePickerButton.setOnClickListener(v -> viewModel.userTitlePickerClicked());

        // Bound to the view, so they end with it.
        AndroidLifecycleScopeProvider viewScope = AndroidLifecycleScopeProvider.from(getViewLifecycleOwner());
        viewModel.showTitlePicker()
                .to(AutoDispose.autoDisposable(viewScope))
                .subscribe(show -> userTitlePickerButton.setVisibility(show ? View.VISIBLE : View.GONE));
        viewModel.appConfigData
                .to(AutoDispose.autoDisposable(viewScope))
                .subscribe(this::onAppConfigData);
        viewModel.updateStartPageFlow
                .to(AutoDispose.autoDisposable(viewScope))
                .subscribe(o -> updateStartPage());
        viewModel.startPageMediaUpdatedFlow
                .to(AutoDispose.autoDisposable(viewScope))
                .subscribe(o -> {
                    startPageView.setDownloadedstartpageMedia();
                    EventBus.getDefault().post(new UpdateBannerImageEvent());
                });
        viewModel.reloadThumbnailsIfNeededFlow
                .to(AutoDispose.autoDisposable(viewScope))
                .subscribe(o -> startPageView.reloadThumbnailsIfNeeded());
    }
}
