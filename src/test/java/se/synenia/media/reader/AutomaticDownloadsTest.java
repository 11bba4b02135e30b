/*
 * Tests settings screens reached from the settings page that SettingsTest opens: each screen is
 * built from the intent its settings row fires and then driven by clicks. The downloads test uses
 * the fact that each title's checkbox has the title id as its view id, and waits for the server to
 * record this device's silent-push titles before the settings row is re-read after a pause and
 * resume. The second test turns automatic delete off and opens the licences screen.
 */
package se.synenia.media.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import se.synenia.media.reader.activity.StartPageActivity;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.utils.Preferences;

/**
 * The automatic downloads screen of the settings, and the automatic delete and licences screens.
 */
public class AutomaticDownloadsTest extends AppTestCase {

    /** Clicks the settings row and starts the screen it asks for. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> openFromSettings(StartPageActivity settings, int row) throws Exception {
        // Robolectric only records the intent of the clicked row, so the activity class named in
        // it is built and set up with that same intent; the cast is unchecked because the caller
        // chooses T.
        SettingsTest.click(settings, row);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // The condition holds at once, so idleUntil only runs the main looper once more, letting
        // work posted by the click finish.
        idleUntil("the click", () -> true);
    }

    @Test
    public void automaticDownloads() throws Exception {
        ActivityController<StartPageActivity> controller = SettingsTest.openSettings();
        StartPageActivity settings = controller.get();
        String device = SyneniaReaderApplication.getDeviceUuidString();
        ActivityController<Activity> screen = openFromSettings(settings, R.id.automatic_download_button);
        Activity downloads = screen.get();
        // The checkboxes appear only after the titles load, with view ids 1 and 2 being the title
        // ids.
        idleUntil("the titles", () -> downloads.findViewById(1) != null && downloads.findViewById(2) != null);

        // Switched on, the preselected title is chosen; the user adds the other one.
        click(downloads, R.id.automatic_download_switch);
        CheckBox morningPost = downloads.findViewById(1);
        CheckBox businessWeekly = downloads.findViewById(2);
        assertTrue(morningPost.isChecked());
        assertFalse(businessWeekly.isChecked());
        businessWeekly.performClick();
        assertEquals(String.format(downloads.getString(R.string.automatic_downloads_titles_selected), 2),
                ((TextView) downloads.findViewById(R.id.title_count_textview)).getText().toString());
        // The choice reaches the server after the screen is destroyed, and the wait expects
        // exactly titles 1 and 2 for this device.
        screen.pause().stop().destroy();
        idleUntil("the silent push titles", () -> server.silentPushTitles(device).equals(new HashSet<>(Arrays.asList(1, 2))));
        // Pausing and resuming the settings page makes its row show the new status.
        controller.pause().resume();
        idleUntil("the status", () -> texts(settings.findViewById(R.id.automatic_download_button)).contains(settings.getString(R.string.status_on)));

        // Switched off and on again, the choice starts over from the preselected title.
        screen = openFromSettings(settings, R.id.automatic_download_button);
        Activity again = screen.get();
        idleUntil("the saved titles", () -> again.findViewById(2) != null && ((CheckBox) again.findViewById(2)).isChecked());
        // Turning the switch off and on again drops the saved choice and checks only the
        // preselected title; the third click switches off, so the server should hold no titles.
        click(again, R.id.automatic_download_switch);
        click(again, R.id.automatic_download_switch);
        assertTrue(((CheckBox) again.findViewById(1)).isChecked());
        assertFalse(((CheckBox) again.findViewById(2)).isChecked());
        click(again, R.id.automatic_download_switch);
        screen.pause().stop().destroy();
        idleUntil("the silent push to be unregistered", () -> server.silentPushTitles(device).isEmpty());
        controller.pause().resume();
        idleUntil("the status", () -> texts(settings.findViewById(R.id.automatic_download_button)).contains(settings.getString(R.string.status_off)));
    }

    @Test
    public void automaticDeleteAndLicences() throws Exception {
        ActivityController<StartPageActivity> controller = SettingsTest.openSettings();
        StartPageActivity settings = controller.get();
        // Automatic delete is on by default; the first choice stores -1 days, which the row then
        // shows as off.
        assertTrue(texts(settings.findViewById(R.id.automatic_delete_button)).contains(settings.getString(R.string.status_on)));

        ActivityController<Activity> screen = openFromSettings(settings, R.id.automatic_delete_button);
        RadioGroup choices = screen.get().findViewById(R.id.automatic_delete_choices);
        ((RadioButton) choices.getChildAt(0)).performClick();
        assertEquals(-1, Preferences.getAutoDeleteDays());
        screen.pause().stop().destroy();
        controller.pause().resume();
        assertTrue(texts(settings.findViewById(R.id.automatic_delete_button)).contains(settings.getString(R.string.status_off)));

        // The licences screen is only checked for having some body text.
        Activity licences = openFromSettings(settings, R.id.licences_button).get();
        assertFalse(((TextView) licences.findViewById(R.id.licences_body)).getText().toString().isEmpty());
    }
}
