/*
 * Tests the settings tab and holds two helpers that other tests reuse. openSettings launches the
 * app, dismisses the instructions and selects the last tab; click performs a click and then hands
 * control to idleUntil. The settings test walks the tab from top to bottom: the version, the push
 * switch toggling registration on the server, the support code copied to the clipboard, the
 * privacy policy intent, clearing downloads, and showing the instructions again.
 */
package se.synenia.media.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import java.io.File;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import se.synenia.media.reader.activity.StartPageActivity;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.issuemanager.SyneniaIssueManager;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.StorageUtils;

/**
 * The settings tab of the launcher.
 */
public class SettingsTest extends AppTestCase {

    /** Launches the app, closes the instructions and opens the settings tab. */
    static ActivityController<StartPageActivity> openSettings() {
        ActivityController<StartPageActivity> controller = launch();
        StartPageActivity activity = controller.get();
        // The instructions cover the page at start and must be gone before the tabs are used.
        activity.startRemoveInstructionsFragmentFlow();
        idleUntil("the instructions to close", () -> activity.findViewById(R.id.instructions_container).getVisibility() != View.VISIBLE);
        TabLayout tabs = activity.findViewById(R.id.start_page_tabs);
        // Settings is taken as the last tab, whatever the tab count.
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        // The settings views appear some time after the tab is selected, hence the wait for one of
        // them.
        idleUntil("the settings tab", () -> activity.findViewById(R.id.settings_top_bar) != null);
        return controller;
    }

    static void click(StartPageActivity activity, int id) {
        activity.findViewById(id).performClick();
        // The condition is true at once, so no state is waited on; the call only lends control to
        // idleUntil once before returning.
        idleUntil("the click", () -> true);
    }

    @Test
    public void settings() {
        StartPageActivity activity = openSettings().get();
        String device = SyneniaReaderApplication.getDeviceUuidString();
        // The version label must contain this version string.
        assertTrue(texts(activity.findViewById(R.id.version_text)).get(0).contains("8.11.5"));

        // The push switch (on by default) unregisters and registers the device with the server.
        click(activity, R.id.notification_switch);
        // Push starts on, so the first click turns it off. The next two clicks check that turning
        // it on registers the device on the server and turning it off unregisters it.
        idleUntil("push switched off", () -> !Preferences.notificationsActivated());
        click(activity, R.id.notification_switch);
        idleUntil("push registered", () -> server.isPushRegistered(device));
        click(activity, R.id.notification_switch);
        idleUntil("push unregistered", () -> !server.isPushRegistered(device));

        // The support code the server hands out is shown and copied.
        click(activity, R.id.copy_error_button);
        // The copy button first asks for confirmation; the code dialog that follows replaces it as
        // the latest dialog.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.ok_button).performClick();
        idleUntil("the support code", () -> ShadowDialog.getLatestDialog() != confirm);
        String code = texts(ShadowDialog.getLatestDialog().findViewById(R.id.title_label)).get(0);
        // The message is the code itself, so a failure shows what came back; six digits are
        // expected.
        assertTrue(code, code.matches("\\d{6}"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // The privacy policy opens in a browser.
        click(activity, R.id.policy_button);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Config resolves to the class in this package, since this file does not import
        // Robolectric's annotation.
        assertEquals(Config.privacyPolicyUrl, browser.getDataString());

        // A downloaded issue is gone after "clear downloads".
        IssueIdentifier issue = new IssueIdentifier(1, 1001);
        // Downloads through the issue manager directly, without touching the UI.
        SyneniaIssueManager.getInstance().downloadIssue(issue);
        idleUntil("the download", () -> IssueInfoCache.get(issue) != null && IssueInfoCache.get(issue).isAvailableOffline());
        assertTrue(new File(StorageUtils.getIssueDir(issue), "issue.json").exists());
        click(activity, R.id.delete_downloads_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        // The directory is checked first; the cached flag is waited on separately, since the two
        // may not change at the same moment.
        idleUntil("the downloads to be cleared", () -> !new File(StorageUtils.getIssueDir(issue)).exists());
        IssueInfo info = IssueInfoCache.get(issue);
        idleUntil("the issue to be marked", () -> !info.isAvailableOffline());

        // The instructions come back.
        click(activity, R.id.show_instructions_button);
        // Checked right after the click, with no wait beyond the one click already does.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.instructions_container).getVisibility());
        assertFalse(texts(activity.findViewById(R.id.instructions_container)).isEmpty());
    }
}
