/*
 * Builds and runs the settings screen. onCreateView inflates the layout and calls a setup method
 * for each area of the screen. Each setup method finds its views, applies the shared regular or
 * bold typeface, and wires a click handler that opens another activity, a dialog, or an action on
 * the host activity. The login, restore-purchases and voice rows are hidden with GONE when their
 * feature is off. State that can change while the screen is open is refreshed in onResume (storage
 * size, automatic download and delete status, the current voice) and by the onEventMainThread
 * handlers for notification and user events. Slow work such as measuring storage, clearing
 * downloads or requesting a support code runs through Dispatch.async.bg, which posts UI changes
 * back with Dispatch.async.main.
 */
package se.synenia.media.reader.screens.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.synenia.media.reader.Config;
import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.StartPageActivity;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.automaticdownloadmanager.AutomaticDownloadManager;
import se.synenia.media.reader.automaticdownloadmanager.AutomaticDownloadManagerImpl;
import se.synenia.media.reader.automaticdownloadmanager.storage.AutomaticDownloadPreferenceStorage;
import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.database.TitleCache;
import se.synenia.media.reader.event.NotificationStatusChangedEvent;
import se.synenia.media.reader.event.UserInfoUpdatedEvent;
import se.synenia.media.reader.event.UserTokenUpdatedEvent;
import se.synenia.media.reader.fragment.BaseFragment;
import se.synenia.media.reader.issuemanager.SyneniaIssueManager;
import se.synenia.media.reader.model.DisplayMode;
import se.synenia.media.reader.model.Font;
import se.synenia.media.reader.model.FontWeight;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.net.ApiResponse;
import se.synenia.media.reader.net.SyneniaContentApi;
import se.synenia.media.reader.net.authenticator.RegisterNotificationHelper;
import se.synenia.media.reader.net.authorization.AuthorityFactory;
import se.synenia.media.reader.net.response.SupportCodeResponse;
import se.synenia.media.reader.screens.settings.automaticdelete.AutomaticDownloadsActivity;
import se.synenia.media.reader.screens.settings.automaticdownload.AutomaticDeleteActivity;
import se.synenia.media.reader.screens.settings.licenses.LicensesActivity;
import se.synenia.media.reader.screens.voiceselect.VoiceSelectActivity;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.ttsmanager.TtsConfig;
import se.synenia.media.reader.usermanager.UserManager;
import se.synenia.media.reader.utils.DebugUtil;
import se.synenia.media.reader.utils.DeviceUtils;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.SnackBarHelper;
import se.synenia.media.reader.utils.StorageUtils;
import se.synenia.media.reader.utils.ViewUtils;
import se.synenia.media.reader.utils.analytics.Analytics;
import se.synenia.tts.Voice;

import androidx.browser.customtabs.CustomTabsIntent;
import unnamed.TtsManager;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import androidx.appcompat.app.AlertDialog;
import com.bumptech.glide.Glide;
import io.reactivex.rxjava3.disposables.Disposable;
import androidx.core.graphics.drawable.DrawableCompat;

public class SettingsFragment extends BaseFragment {
    private static final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Size label of the delete-downloads row. It stays null until setupClearCacheButton runs, and
     * setupDownloadState returns early while it is null.
     */
    private TextView cacheView = null;
    /**
     * Assigned in setupLoginButton even when the row is hidden, so setupLoginState finds it once
     * the view exists. It is null before onCreateView runs.
     */
    private ConstraintLayout loginButton = null;
    /**
     * Created with each fragment instance. loginClicked and setupLoginState ask it whether a user
     * is logged in.
     */
    private UserManager userManager = new UserManager();
    /**
     * Only its offline title list is read here, and it decides the on or off label of the
     * automatic download row.
     */
    private AutomaticDownloadManager automaticDownloadManager =
            new AutomaticDownloadManagerImpl(new AutomaticDownloadPreferenceStorage());

    /**
     * Kept as a field so setNotificationSwitchChecked can update it from event handlers. While it
     * is null, that method drops the request.
     */
    private SwitchCompat notificationSwitch;
    private TextView automaticDownloadText, automaticDownloadStatus;
    private TextView automaticDeleteText, automaticDeleteStatus;
    private ConstraintLayout automaticDownloadsButton, automaticDeleteButton;

    /**
     * Shared typefaces used by the setup methods and by setAlertText. They are resolved once, as
     * field initializers, when the fragment object is constructed.
     */
    private final Typeface latoRegular = Font.LATO.getTypeface(getContext(), FontWeight.REGULAR);
    private final Typeface latoBold = Font.LATO.getTypeface(getContext(), FontWeight.BOLD);

    /**
     * Filled by updateTtsVoice with the current voice name or the default button text.
     */
    private TextView voiceText;
    /**
     * Subscription to the current-voice stream. It is created in onResume, disposed in onPause or
     * onDestroy, and then set to null so a second dispose is skipped.
     */
    private Disposable ttsDisposable;

    /**
     * Returns a fresh fragment with no arguments.
     */
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * Order matters twice here. setupLoginButton must run before setupLoginState, and
     * setupClearCacheButton before setupDownloadState, because the later call of each pair returns
     * early while the field set by the earlier one is still null. The host activity may be null at
     * this point, so it is passed to the login and restore-purchases setups, which check for null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        final ConstraintLayout topBarHolder = rootView.findViewById(R.id.settings_top_bar);
        // The top bar takes the configured top bar colour, the same value used for the privacy
        // policy tab toolbar.
        topBarHolder.setBackgroundColor(Preferences.getTopbarColor());

        StartPageActivity startPageActivity = (StartPageActivity) getActivity();

        setupLoginButton(rootView, startPageActivity);
        setupLoginState();

        setupHeaderTexts(rootView);
        setupRestorePuchasesButton(rootView, startPageActivity);
        setupNotificationSwitch(rootView);

        setupTts(rootView);

        setupAutoDownloadButton(rootView);
        setupAutoDeleteButton(rootView);
        setupClearCacheButton(rootView);

        setupDownloadState();

        setupInstructionsButton(rootView, startPageActivity);
        setupRateAppButton(rootView);
        setupPolicyButton(rootView);
        setupLicensesButton(rootView);
        setupErrorCodeButton(rootView);
        setupVersionLabel(rootView);
        return rootView;
    }

    /**
     * The voice button opens the voice selection activity. The whole TTS block is hidden unless
     * TtsConfig enables the voice select page. The label text is set later, by the subscription
     * made in onResume.
     */
    private void setupTts(View view) {
        View holderTts = view.findViewById(R.id.holder_tts);
        voiceText = view.findViewById(R.id.voice_status);

        view.findViewById(R.id.voice_button).setOnClickListener(v -> {
            Intent newIntent = new Intent(getContext(), VoiceSelectActivity.class);
            startActivity(newIntent);
        });

        holderTts.setVisibility(TtsConfig.isVoiceSelectPageEnabled() ? View.VISIBLE : View.GONE);
    }

    /**
     * Wires the automatic download row. Its on or off status is set in
     * toggleAutomaticDownloadsStatus on each resume rather than here, so it reflects changes made
     * in the opened activity once the user returns.
     */
    private void setupAutoDownloadButton(View rootView) {
        automaticDownloadsButton = rootView.findViewById(R.id.automatic_download_button);
        automaticDownloadStatus = rootView.findViewById(R.id.automatic_download_status);
        automaticDownloadText = rootView.findViewById(R.id.automatic_download_text);

        automaticDownloadStatus.setTypeface(latoRegular);
        automaticDownloadText.setTypeface(latoRegular);

        automaticDownloadsButton.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), AutomaticDownloadsActivity.class);
            startActivity(intent);
            if (getActivity() != null) {
                // The slide transition is applied only while the fragment is still attached.
                // startActivity has already been called either way.
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
    }

    /**
     * Same pattern as the automatic download row. toggleAutomaticDeleteStatus fills the status
     * text on resume.
     */
    private void setupAutoDeleteButton(View rootView) {
        automaticDeleteButton = rootView.findViewById(R.id.automatic_delete_button);
        automaticDeleteStatus = rootView.findViewById(R.id.automatic_delete_status);
        automaticDeleteText = rootView.findViewById(R.id.automatic_delete_text);

        automaticDeleteStatus.setTypeface(latoRegular);
        automaticDeleteText.setTypeface(latoRegular);

        automaticDeleteButton.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), AutomaticDeleteActivity.class);
            startActivity(intent);
            if (getActivity() != null) {
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
    }

    /**
     * Section headings get the bold face. setTypeface casts each found view to TextView, so every
     * id passed must name a TextView.
     */
    private void setupHeaderTexts(View rootView) {
        setTypeface(latoBold, findViews(rootView, R.id.downloads_text, R.id.support_text));
    }

    /**
     * Styles the notification switch and sets its first state from the saved preference. The thumb
     * and track are tinted with state lists whose first entry matches only the checked state and
     * whose empty state set matches everything. The first matching entry wins, so the checked
     * entry must come first or it would never be chosen.
     */
    private void setupNotificationSwitch(View rootView) {

        ConstraintLayout notificationButton = rootView.findViewById(R.id.notification_button);

        TextView notificationText = notificationButton.findViewById(R.id.notification_text);
        notificationText.setTypeface(latoRegular);

        notificationSwitch = notificationButton.findViewById(R.id.notification_switch);
        Drawable thumb = notificationSwitch.getThumbDrawable();
        // The checked thumb uses the normal display mode accent colour, and the unchecked thumb is
        // white.
        ColorStateList thumbStates = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked}, // checked
                        new int[]{}
                },
                new int[]{
                        DisplayMode.NORMAL.getAccentColor(),
                        Color.WHITE
                }
        );
        DrawableCompat.setTintList(thumb, thumbStates);
        Drawable track = notificationSwitch.getTrackDrawable();
        // The checked track is the same accent colour at 85 percent of its alpha, so it stays
        // lighter than the thumb. The unchecked track is a fixed grey.
        ColorStateList trackStates = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked}, // checked
                        new int[]{}
                },
                new int[]{
                        adjustAlpha(DisplayMode.NORMAL.getAccentColor(),0.85f),
                        Color.rgb(176,175,175)
                }
        );
        DrawableCompat.setTintList(track, trackStates);

        // Routed through setNotificationSwitchChecked so the change listener is attached only
        // after the initial state is set.
        setNotificationSwitchChecked(Preferences.notificationsActivated());
    }

    /**
     * Scales only the alpha channel and keeps red, green and blue as they are. For an opaque
     * colour, 255 times 0.85 is 216.75, which rounds to an alpha of 217.
     */
    private static int adjustAlpha(int color, float alphaModifier) {
        int alpha = Math.round(Color.alpha(color) * alphaModifier);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Posts its work to the main thread, so callers on any thread may use it. The listener it
     * installs registers notifications when the user checks the switch and unregisters them when
     * it is unchecked. If the switch has not been created yet, nothing happens.
     */
    private void setNotificationSwitchChecked(final boolean checked) {
        if (notificationSwitch != null) {
            Dispatch.async.main(() -> {
                // Detach the listener so setting the state does not re-register notifications
                notificationSwitch.setOnCheckedChangeListener(null);
                notificationSwitch.setChecked(checked);
                notificationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        RegisterNotificationHelper.registerNotification();
                    } else {
                        RegisterNotificationHelper.unRegisterNotification();
                    }
                });
            });
        }
    }

    /**
     * Hides the row when there is no host activity or the app config has no login. Otherwise it
     * styles both labels and sends clicks to loginClicked.
     */
    private void setupLoginButton(View rootView, @Nullable StartPageActivity startPageActivity) {
        loginButton = rootView.findViewById(R.id.login_button);

        if (startPageActivity == null || !startPageActivity.getPersistentData().getAppConfig().appHasLogin) {
            loginButton.setVisibility(View.GONE);
        }
        else {
            setTypeface(latoRegular, findViews(loginButton, R.id.login_text, R.id.user_name_text));

            loginButton.setOnClickListener(view -> loginClicked());
        }
    }

    /**
     * The button is shown only when products exist. The click handler checks hasProducts again at
     * click time, and does nothing without a host activity.
     */
    private void setupRestorePuchasesButton(View rootView, @Nullable StartPageActivity startPageActivity) {

        TextView restorePurchases = rootView.findViewById(R.id.restore_purchases_button);

        if (Preferences.hasProducts()) {
            restorePurchases.setTypeface(latoRegular);

            restorePurchases.setOnClickListener(view -> {
                if (startPageActivity != null && Preferences.hasProducts()) {

                    // queryPurchases hands its result to this callback. An empty list means there
                    // is nothing to restore, so a snackbar is shown instead of refreshing.
                    startPageActivity.queryPurchases(purchases -> {

                        if (purchases.isEmpty()) {
                            SnackBarHelper.showSnackBar(getString(R.string.snackbar_no_subscriptions));
                        }
                        else {
                            startPageActivity.refreshPurchases();
                        }
                    });
                }
            });

        }
        else {
            restorePurchases.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the size label in cacheView for setupDownloadState. Clicking the row asks for
     * confirmation before anything is deleted.
     */
    private void setupClearCacheButton(View rootView) {
        ViewGroup deleteDownloadsButton = rootView.findViewById(R.id.delete_downloads_button);

        TextView deleteView =
                (TextView) deleteDownloadsButton.findViewById(R.id.delete_downloads_text);
        deleteView.setTypeface(latoRegular);

        cacheView = deleteDownloadsButton.findViewById(R.id.cache_size_text);
        cacheView.setTypeface(latoRegular);

        deleteDownloadsButton.setOnClickListener(v -> showClearCacheAlert());
    }

    /**
     * Measures issue storage on a background thread, then writes the formatted size on the main
     * thread. It is called from onCreateView, from onResume and after clearCache, so the label is
     * refreshed each time.
     */
    private void setupDownloadState() {

        if (cacheView == null) {
            return;
        }

        Dispatch.async.bg(() -> {
            final String cacheText = StorageUtils.getIssuesStorageSizeInFormat();
            Dispatch.async.main(() -> {
                // cacheView is itself the cache_size_text view, and findViewById matches a view's
                // own id first, so this lookup returns cacheView.
                TextView sizeText = cacheView.findViewById(R.id.cache_size_text);
                sizeText.setText(cacheText);
            });
        });
    }

    /**
     * Clicks are passed to the host activity, which shows the instructions fragment.
     */
    private void setupInstructionsButton(View rootView, StartPageActivity startPageActivity) {

        ViewGroup instructionsButton = rootView.findViewById(R.id.show_instructions_button);

        TextView instructionsText = instructionsButton.findViewById(R.id.show_instructions_text);
        instructionsText.setTypeface(latoRegular);

        instructionsButton.setOnClickListener(view -> startPageActivity.showInstructionsFragment());
    }

    private void setupRateAppButton(View rootView) {

        ViewGroup rateButton = rootView.findViewById(R.id.rate_app_button);

        TextView rateText = rateButton.findViewById(R.id.rate_app_text);
        rateText.setTypeface(latoRegular);

        // Tries the store app's market URI first. When no activity handles it, it falls back to
        // the store's web page with the same package id. With no attached activity, the package id
        // is empty.
        rateButton.setOnClickListener(view -> {
            String appPackageName;
            Activity activity = getActivity();
            if (activity == null) {
                appPackageName = "";
            }
            else {
                appPackageName = activity.getPackageName();
            }
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        });
    }

    /**
     * Clicks open the privacy policy through showPrivacypolicy.
     */
    private void setupPolicyButton(View rootView) {

        ViewGroup policyButton = rootView.findViewById(R.id.policy_button);

        TextView policyText = policyButton.findViewById(R.id.policy_text);
        policyText.setTypeface(latoRegular);

        policyButton.setOnClickListener(view -> showPrivacypolicy());
    }

    private void setupLicensesButton(View rootView) {

        ViewGroup licensesButton = rootView.findViewById(R.id.licences_button);

        TextView licensesText = licensesButton.findViewById(R.id.licences_text);
        licensesText.setTypeface(latoRegular);

        // Opens the licenses activity with the same slide transition as the automatic download and
        // delete rows.
        licensesButton.setOnClickListener(view -> {
            Intent newIntent = new Intent(getContext(), LicensesActivity.class);
            startActivity(newIntent);
            if (getActivity() != null) {
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
    }

    /**
     * A click starts the support code flow: a confirmation dialog, then a request to the content
     * API, then a dialog that shows the code.
     */
    private void setupErrorCodeButton(View rootView) {
        TextView errorCodeButton = rootView.findViewById(R.id.copy_error_button);
        errorCodeButton.setTypeface(latoRegular);
        errorCodeButton.setOnClickListener(view -> showSendDeviceInfoAlert());
    }

    /**
     * The label shows the version name and version code formatted into the version string
     * resource. Tapping it opens the debug settings, but only while a context is available.
     */
    private void setupVersionLabel(View rootView) {
        TextView versionTextView = rootView.findViewById(R.id.version_text);
        versionTextView.setTypeface(latoRegular);
        CharSequence text = String.format(getString(R.string.version), "8.11.5", 2002121350);
        versionTextView.setText(text);
        versionTextView.setOnClickListener(view -> {
            if (getContext() != null) {
                new DebugUtil().openDebugSettings(getContext());
            }
        });
    }

    /**
     * Acts as a toggle. A logged-in user gets a logout confirmation, and anyone else starts the
     * login flow of the current authority directly.
     */
    private void loginClicked() {
        if (userManager.isLoggedIn()) {
            showLogoutAlert();
        }
        else {
            AuthorityFactory.getAuthority().login();
        }
    }

    /**
     * Confirmation dialog built from the shared error layout, and only its OK button runs
     * clearCache. Nothing happens when the fragment is detached.
     */
    private void showClearCacheAlert() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        View view = getLayoutInflater().inflate(R.layout.dialog_error, null);

        setAlertText(view, R.string.settings_delete_downloads, R.string.delete_cache_instructions);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        // show() creates and returns the dialog, so the button listeners are attached afterwards
        // and can dismiss it.
        Dialog dialog = builder.show();

        view.findViewById(R.id.cancel_button).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.ok_button).setOnClickListener(v -> {
            clearCache();
            dialog.dismiss();
        });
    }

    /**
     * Shows the support code as the dialog title, with an empty message and a smaller title size.
     * The code is copied to the clipboard before the dialog appears, and the confirmation snackbar
     * is shown after OK only if that copy succeeded.
     */
    private void showErrorCodeAlert(String errorCode) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        View view = getLayoutInflater().inflate(R.layout.dialog_alert, null);
        setAlertText(view, errorCode, "");
        TextView titleText = view.findViewById(R.id.title_label);
        float alertTextSize = (float) ViewUtils.spToPx(10.0);
        titleText.setTextSize(alertTextSize);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        boolean errorCodeSaved = saveStringToClipboard(errorCode);
        Dialog dialog = builder.show();

        view.findViewById(R.id.ok_button).setOnClickListener(v -> {
            dialog.dismiss();
            if (errorCodeSaved) {
                SnackBarHelper.showSnackBar(getString(R.string.error_code_saved));
            }

        });
    }

    /**
     * Only the OK button logs out, through the current authority, and both buttons close the
     * dialog.
     */
    private void showLogoutAlert() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        View view = getLayoutInflater().inflate(R.layout.dialog_error, null);
        setAlertText(view, R.string.action_logout, R.string.dialog_logout);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        Dialog dialog = builder.show();

        view.findViewById(R.id.cancel_button).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.ok_button).setOnClickListener(v -> {
            AuthorityFactory.getAuthority().logout();
            dialog.dismiss();
        });
    }

    /**
     * Opens the policy URL in a custom tab tied to the package that DeviceUtils finds. With no
     * such package, it falls back to a plain view intent. Any exception, such as no activity for
     * the URL, is logged and not rethrown.
     */
    private void showPrivacypolicy() {
        try {
            Context context = getContext();
            if (context == null) {
                return;
            }
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(Preferences.getTopbarColor());
            builder.enableUrlBarHiding();
            builder.setStartAnimations(context, R.anim.slide_in_right, R.anim.slide_out_left);
            builder.setExitAnimations(context, R.anim.slide_in_left, R.anim.slide_out_right);
            CustomTabsIntent customTabsIntent = builder.build();
            String packageName = DeviceUtils.getCustomTabsPackages(context);
            if (packageName != null) {
                customTabsIntent.intent.setPackage(packageName);
                customTabsIntent.launchUrl(context, Uri.parse(Config.privacyPolicyUrl));
            }
            else {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.privacyPolicyUrl));
                startActivity(i);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * After confirmation, builds a device description on a background thread and asks the content
     * API for a support code. On success the code is shown on the main thread. A response that
     * does not indicate success shows nothing, and an exception is logged and shown as a generic
     * error snackbar.
     */
    private void showSendDeviceInfoAlert() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        View view = getLayoutInflater().inflate(R.layout.dialog_error, null);
        setAlertText(view, R.string.settings_copy_error, R.string.error_code_instructions);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        Dialog dialog = builder.show();

        view.findViewById(R.id.cancel_button).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.ok_button).setOnClickListener(v -> {
            Dispatch.async.bg(() -> {
                try {
                    dialog.dismiss();
                    // The map holds the OS, model, manufacturer, app name, OS release, app version
                    // and version code, and the device UUID as user_id.
                    Map<String, Object> deviceInfo = new HashMap<>();
                    deviceInfo.put("device_os", "Android");
                    deviceInfo.put("device_model", Build.MODEL);
                    deviceInfo.put("device_manufacturer", Build.MANUFACTURER);
                    deviceInfo.put("app_name", "demo_reader");
                    deviceInfo.put("system_version", Build.VERSION.RELEASE);
                    deviceInfo.put("app_version", "8.11.5");
                    deviceInfo.put("version_code", 2002121350);
                    deviceInfo.put("user_id", SyneniaReaderApplication.getDeviceUuidString());
                    ApiResponse<SupportCodeResponse> response = SyneniaContentApi.requestSupportCode(deviceInfo);
                    if (response.indicatesSuccess()) {
                        // getData is read only after indicatesSuccess, and the dialog is opened on
                        // the main thread because it touches views.
                        Dispatch.async.main(() -> showErrorCodeAlert(response.getData().getCode()));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to fetch support code", e);
                    SnackBarHelper.showSnackBar(getString(R.string.an_error_occurred));
                }
            });
        });
    }

    /**
     * Returns whether the text reached the clipboard. It returns false when the fragment is
     * detached or no clipboard service is returned. The clip label is the localized error code
     * string.
     */
    private boolean saveStringToClipboard(String string) {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return false;
        }
        ClipData clip = ClipData.newPlainText(getString(R.string.error_code), string);
        clipboard.setPrimaryClip(clip);
        return true;
    }

    /**
     * Resolves both string resource ids and passes them to the String overload.
     */
    private void setAlertText(View view, int title, int text) {
        setAlertText(view, getString(title), getString(text));
    }

    /**
     * Any layout passed here must contain title_label and message_label. The title gets the bold
     * face and the message the regular face.
     */
    private void setAlertText(View view, String title, String text) {
        TextView titleText = view.findViewById(R.id.title_label);
        TextView textText = view.findViewById(R.id.message_label);
        titleText.setTypeface(latoBold);
        titleText.setText(title);
        textText.setTypeface(latoRegular);
        textText.setText(text);
    }

    /**
     * Collects the views for the given ids from rootView through ViewUtils.
     */
    private List<View> findViews(View rootView, int ... viewIds) {
        return ViewUtils.findViews(rootView, viewIds);
    }

    /**
     * Every view passed must be a TextView, or the cast throws.
     */
    private void setTypeface(final Typeface typeface, final Collection<View> textViews) {
        for (View view : textViews) {
            TextView textView = (TextView) view;
            textView.setTypeface(typeface);
        }
    }

    /**
     * The Glide calls take the context captured here, before the background work starts, and are
     * skipped when the fragment is detached. Issue flags and files are cleared off the main
     * thread. The size label is then refreshed so it shows the emptied storage.
     */
    private void clearCache() {

        Context context = getContext();
        if (context != null) {
            // Glide's memory cache is cleared here on the calling main thread, while its disk
            // cache is cleared inside the background task below.
            Glide.get(context).clearMemory();
        }

        Dispatch.async.bg(() -> {
            // updateIssueInfosDeleted posts its own background task and returns at once. Its flag
            // updates can therefore still be running while the files are deleted and the size
            // label is refreshed.
            updateIssueInfosDeleted();
            StorageUtils.deleteAllTitlesOnDisk();
            Analytics.sendCacheCleared(getContext());
            if (context != null) {
                Glide.get(context).clearDiskCache();
            }
            Dispatch.async.main(this::setupDownloadState);
        });
    }

    /**
     * Marks each offline issue of each cached title as not downloaded: the offline, media and text
     * flags are cleared and the download date is removed, then the change is committed through the
     * issue's writer. Issues not available offline are left alone. Afterwards the issue manager
     * syncs its downloaded issues.
     */
    private void updateIssueInfosDeleted() {
        Dispatch.async.bg(() -> {
            for (Integer titleId : TitleCache.getTitles().keySet()) {
                for (IssueInfo issueInfo : IssueInfoCache.getIssueListCopy(titleId)) {
                    if (issueInfo.isAvailableOffline()) {
                        issueInfo.getWriter()
                                .setAvailableOffline(false)
                                .setMediaDownloaded(false)
                                .setTextDownloaded(false)
                                .setDownloadedDate(null)
                                .commit();
                    }
                }
            }
            SyneniaIssueManager.getInstance().syncDownloadedIssues();
        });
    }

    /**
     * Sets the login row from the login state. A logged-in user gets the logout label in red and
     * their first name shown. Otherwise the row shows the login label with an empty name. The
     * texts are set before the context check, so only the colour change is skipped when there is
     * no context.
     */
    private void setupLoginState() {

        if (loginButton == null) {
            return;
        }

        Context context = getContext();

        TextView loginText = loginButton.findViewById(R.id.login_text);
        TextView userName = loginButton.findViewById(R.id.user_name_text);

        if (userManager.isLoggedIn()) {
            loginText.setText(getString(R.string.action_logout));
            userName.setText(Preferences.getUser().getFirstname());
            if (context == null) {
                return;
            }
            loginText.setTextColor(context.getResources().getColor(R.color.delete_red));
        } else {
            loginText.setText(getString(R.string.action_login));
            userName.setText("");
            if (context == null) {
                return;
            }
            loginText.setTextColor(context.getResources().getColor(android.R.color.tab_indicator_text));
        }
    }

    /**
     * Posts to the main thread. The status reads on when at least one title is set for offline
     * download, and off when that list is empty.
     */
    private void toggleAutomaticDownloadsStatus() {
        Dispatch.async.main(() -> {
            if (automaticDownloadManager.getOfflineTitles().isEmpty()) {
                automaticDownloadStatus.setText(getString(R.string.status_off));
            } else {
                automaticDownloadStatus.setText(getString(R.string.status_on));
            }
        });
    }

    /**
     * An auto-delete day count of -1 shows off, and any other value shows on.
     */
    private void toggleAutomaticDeleteStatus() {
        if (Preferences.getAutoDeleteDays() == -1) {
            automaticDeleteStatus.setText(getString(R.string.status_off));
        } else {
            automaticDeleteStatus.setText(getString(R.string.status_on));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Refreshes state that other screens may have changed while this one was hidden. It also
     * subscribes to the current voice on the main thread, so updateTtsVoice can touch the label
     * directly.
     */
    @Override
    @SuppressLint("AutoDispose")
    public void onResume() {
        super.onResume();
        setupDownloadState();

        toggleAutomaticDownloadsStatus();
        toggleAutomaticDeleteStatus();
        ttsDisposable = TtsManager.getInstance().currentVoiceObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(e -> updateTtsVoice(e.voice));

    }

    /**
     * A silent notification change only refreshes the automatic download status. Otherwise the
     * switch is moved to the new activation state through setNotificationSwitchChecked.
     */
    public void onEventMainThread(final NotificationStatusChangedEvent event) {
        if (event.isSilent) {
            toggleAutomaticDownloadsStatus();
        } else {
            setNotificationSwitchChecked(event.isActivated);
        }
    }

    /**
     * Both user events rebuild the login row on the main thread.
     */
    public void onEventMainThread(final UserTokenUpdatedEvent event) {
        Dispatch.async.main(() -> setupLoginState());
    }

    public void onEventMainThread(final UserInfoUpdatedEvent event) {
        Dispatch.async.main(() -> setupLoginState());
    }

    /**
     * A null voice shows the default button text instead of a name.
     */
    private void updateTtsVoice(Voice voice) {
        if (voice != null) {
            voiceText.setText(voice.getName());
        } else {
            voiceText.setText(R.string.tts_voice_button);
        }
    }

    /**
     * Pairs with the subscription made in onResume, so each resume starts with a single live
     * subscription.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (ttsDisposable != null && !ttsDisposable.isDisposed()) {
            ttsDisposable.dispose();
            ttsDisposable = null;
        }
    }

    /**
     * Disposes the subscription if it is still live at destroy. After onPause it is already null,
     * and this does nothing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (ttsDisposable != null && !ttsDisposable.isDisposed()) {
            ttsDisposable.dispose();
            ttsDisposable = null;
        }
    }
}
