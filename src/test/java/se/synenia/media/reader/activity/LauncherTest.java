/*
 * Each test runs against the test `server` and drives the app through `launch()` and `idleUntil`,
 * both inherited from `AppTestCase`, polling for changes that happen off the main flow. The first
 * test starts the application object twice on stored configs, with and without a context token,
 * and compares the titles each start can load. The later tests open `StartPageActivity`. They
 * check its tabs, the web tab's request and link routing, and the instruction pages that lead to
 * the preferred-title picker. They also check that choosing a title stores it and updates the
 * server's silent-push record. Static `Config` URLs, the stored app config and `Preferences` are
 * shared state that tests change and restore.
 */
package se.synenia.media.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import se.synenia.media.reader.AppTestCase;
import se.synenia.media.reader.Config;
import se.synenia.media.reader.R;
import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.titlemanager.TitleManagerImpl;
import se.synenia.media.reader.titlemanager.model.UserTitleSelection;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.StorageUtils;

/**
 * The app's start, the launcher's tabs, the custom web tab, the instructions on the first start
 * and the preferred-title picker.
 */
public class LauncherTest extends AppTestCase {

    /**
     * The names of the titles the app's title manager loads, or none when the request fails.
     */
    private static List<String> loadTitleNames() {
        // Stays empty when the load throws or returns no data, so an empty result covers both a
        // refused request and an empty title list.
        List<String> names = new ArrayList<>();
        try {
            // `blockingFirst()` waits for the first emission of the load, so the names are
            // complete once this returns.
            List<Title> titles = TitleManagerImpl.getInstance().loadTitles().blockingFirst().getData();
            // A null data list is read as empty instead of failing in the loop.
            for (Title title : titles == null ? Collections.<Title>emptyList() : titles) {
                names.add(title.getName());
            }
        } catch (RuntimeException e) {
            // the request failed
        }
        return names;
    }

    @Test
    public void storedConfigWithContextTokenStartsTheAppOnTheRestApi() {
        SyneniaReaderApplication app = (SyneniaReaderApplication) RuntimeEnvironment.getApplication();
        // Only the REST endpoints answer: JSON-RPC calls go to a path the server refuses.
        Config.baseJsonRpcUrl = server.baseUrl() + "json-rpc-is-off/";
        try {
            // Each start below is a new process: no config loaded yet, the stored one is read.
            StorageUtils.saveAppConfig("{\"app_name\":\"Reader\"}");
            SyneniaReaderApplication.setAppConfig(null);
            app.onCreate();
            // This config has no context token, so the titles would have to come over JSON-RPC,
            // which the server refuses here, and none load.
            assertEquals(Collections.emptyList(), loadTitleNames());

            StorageUtils.saveAppConfig("{\"app_name\":\"Reader\",\"context_token\":{\"enabled\":true,\"api_url\":\""
                    + Config.baseUrl + "\"}}");
            SyneniaReaderApplication.setAppConfig(null);
            app.onCreate();
            // With the token enabled and pointing at `Config.baseUrl`, the same load succeeds over
            // REST and returns both server titles in server order.
            assertEquals(Arrays.asList("The Morning Post", "Business Weekly"), loadTitleNames());
        } finally {
            // Removes the stored config and restores the JSON-RPC URL, so later tests do not start
            // on the refused path.
            StorageUtils.deleteAppConfig();
            Config.baseJsonRpcUrl = server.baseUrl();
        }
    }

    @Test
    public void launcherShowsTheTabsOfTheServersConfig() {
        StartPageActivity activity = launch().get();
        TabLayout tabs = activity.findViewById(R.id.start_page_tabs);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // `String.valueOf` turns a tab without text into "null", which fails the comparison
            // instead of throwing.
            names.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        // List equality also checks the tab order, not only the names.
        assertEquals(Arrays.asList("Start", "Archive", "My content", "Customer service", "Settings"), names);
    }

    @Test
    public void customTabLoadsTheConfiguredPageWithItsHeaders() {
        StartPageActivity activity = launch().get();
        ((TabLayout) activity.findViewById(R.id.start_page_tabs)).getTabAt(3).select();
        // The web view is created and loaded after the tab switch, so the test polls until both
        // exist.
        idleUntil("the custom page", () -> activity.findViewById(R.id.web_view) != null
                && shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl() != null);

        WebView webView = activity.findViewById(R.id.web_view);
        assertEquals(server.baseUrl() + "customer-service", shadowOf(webView).getLastLoadedUrl());
        // `Map.of` equality requires exactly these two headers, with no extras.
        assertEquals(Map.of("X-Prenly-Client-Type", "android", "X-Prenly-Is-Logged-In", "0"),
                shadowOf(webView).getLastAdditionalHttpHeaders());

        // Once the page is there, its links open in the app's browser.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, server.baseUrl() + "customer-service");
        // True means the web view does not load the link itself. The activity starts the browser
        // instead, with the URL in "extra_url".
        assertTrue(client.shouldOverrideUrlLoading(webView, server.baseUrl() + "privacy-policy"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(server.baseUrl() + "privacy-policy", browser.getStringExtra("extra_url"));
    }

    @Test
    public void firstStartShowsTheInstructionsUntilDismissed() {
        ActivityController<StartPageActivity> controller = launch();
        // The system may recreate the screen, its instruction pages with it; each shows its image.
        StartPageActivity activity = controller.recreate().get();
        idleUntil("the instructions", () -> activity.findViewById(R.id.image_view) != null);
        // A null drawable would show the page image was lost when the screen was recreated.
        assertNotNull(((ImageView) activity.findViewById(R.id.image_view)).getDrawable());
        View instructions = activity.findViewById(R.id.instructions_container);
        assertEquals(View.VISIBLE, instructions.getVisibility());
        assertEquals("Welcome to Reader", ((TextView) instructions.findViewById(R.id.header_text_view)).getText().toString());

        instructions.findViewById(R.id.get_started_button).performClick();
        // The flag is set by the get-started button, before the dismiss button is pressed.
        assertTrue(Preferences.hasAppStartedBefore());
        instructions.findViewById(R.id.dismiss_button).performClick();
        // The container does not turn `GONE` at once on the click, so this polls for it.
        idleUntil("the instructions to close", () -> instructions.getVisibility() == View.GONE);
        // Both titles of the server may be chosen as the preferred one, so the picker follows.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("user_title_picker") != null);
    }

    @Test
    public void choosingAPreferredTitleSavesItAndRegistersSilentPush() {
        // Marking the app as started before skips the instruction pages, so the picker is the
        // first thing shown.
        Preferences.setAppStartedBefore(true);
        Preferences.setDownloadOfflineTitles(Arrays.asList(1, 2));
        StartPageActivity activity = launch().get();
        idleUntil("the title picker", () -> activity.getSupportFragmentManager().findFragmentByTag("user_title_picker") != null);
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("user_title_picker");
        RecyclerView list = picker.getDialog().findViewById(R.id.title_list);
        // Waits until the recycler view has laid out both title rows.
        idleUntil("the titles", () -> list.getChildCount() == 2);
        assertEquals(Arrays.asList("The Morning Post", "Business Weekly"), texts(list));

        // Row 1 is "Business Weekly", whose title id is 2 as asserted next.
        list.getChildAt(1).findViewById(R.id.item_text).performClick();
        idleUntil("the picker to close", () -> !picker.isAdded());
        assertEquals(2, ((UserTitleSelection.SelectedTitle) TitleManagerImpl.getInstance().getUserTitle()).titleId);
        // Registration reaches the server asynchronously. The test polls until the server's set
        // for this device's UUID is exactly {1, 2}, the ids stored above as offline titles.
        idleUntil("the silent push titles", () -> server.silentPushTitles(SyneniaReaderApplication.getDeviceUuidString())
                .equals(Set.of(1, 2)));
    }
}
