/*
 * Drives the login dialog of the settings tab through Robolectric. login finds the dialog fragment
 * by its tag and opens it from the settings row only when it is not already shown; it then fills
 * both inputs, clicks, and waits until the button is visible again, which marks the server's
 * answer. loginAndLogout checks three steps: a refused password, a success that stores a token and
 * customer number and relabels the row, and a logout confirmed in a dialog. tooManyDevices logs a
 * user in and out, then shows that the next login is refused until the retry button is pressed.
 */
package se.synenia.media.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import se.synenia.media.reader.activity.StartPageActivity;
import se.synenia.media.reader.dialog.LoginModalDialog;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.StorageUtils;

/**
 * The login dialog, reached from the login row of the settings tab.
 */
public class LoginTest extends AppTestCase {

    /**
     * Looks the dialog up by the tag LoginModalDialog hands out. Null means it is not shown, which
     * callers use both to decide whether to open it and to wait for it to close.
     */
    private static DialogFragment loginDialog(StartPageActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(LoginModalDialog.getStaticDialogTag());
    }

    /** Opens the login dialog from the settings row and sends the user and password. */
    private static View login(StartPageActivity activity, String user, String password) {
        // After a failed attempt the dialog stays open, so a second call reuses it rather than
        // clicking the row again.
        if (loginDialog(activity) == null) {
            SettingsTest.click(activity, R.id.login_button);
        }
        View dialog = loginDialog(activity).getView();
        ((EditText) dialog.findViewById(R.id.username_input)).setText(user);
        ((EditText) dialog.findViewById(R.id.password_input)).setText(password);
        dialog.findViewById(R.id.login_button).performClick();
        // The wait assumes the button is hidden while the request runs. The same view is returned
        // so callers can read its error label.
        idleUntil("the login answer", () -> dialog.findViewById(R.id.login_button).getVisibility() == View.VISIBLE);
        return dialog;
    }

    private static String rowTexts(StartPageActivity activity) {
        // The row's visible strings are joined by the list's toString as "[label]" when logged out
        // or "[label, name]" once logged in.
        return texts(activity.findViewById(R.id.login_button)).toString();
    }

    @Test
    public void loginAndLogout() {
        StartPageActivity activity = SettingsTest.openSettings().get();
        assertEquals("[" + activity.getString(R.string.action_login) + "]", rowTexts(activity));
        // The dialogs' texts and links come from the server, fetched once the config is.
        idleUntil("the custom strings", () -> String.valueOf(StorageUtils.loadCustomContent()).contains("text_login_headline"));

        View dialog = login(activity, "subscriber@example.com", "wrong");
        assertEquals(activity.getString(R.string.login_failed_customer_number_or_email),
                ((TextView) dialog.findViewById(R.id.login_error_label)).getText().toString());
        // An empty token is how these tests read "not logged in".
        assertTrue(Preferences.getToken().isEmpty());

        login(activity, "subscriber@example.com", "paper2025");
        idleUntil("the dialog to close", () -> loginDialog(activity) == null);
        assertFalse(Preferences.getToken().isEmpty());
        assertEquals("C-1001", Preferences.getUser().getCustomerNumber());
        // The row gains its second text, the user's name, after the user data arrives, so this
        // waits rather than asserting at once.
        idleUntil("the login row", () -> rowTexts(activity).equals("[" + activity.getString(R.string.action_logout) + ", Anna]"));

        SettingsTest.click(activity, R.id.login_button);
        // The row's click only opens a confirmation; OK is what logs out.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        idleUntil("the logout", () -> rowTexts(activity).equals("[" + activity.getString(R.string.action_login) + "]"));
        assertTrue(Preferences.getToken().isEmpty());
    }

    @Test
    public void tooManyDevices() {
        StartPageActivity activity = SettingsTest.openSettings().get();
        // The server allows this user one token; logging out on the device doesn't end it there.
        login(activity, "reader@example.com", "reader2025");
        idleUntil("the dialog to close", () -> loginDialog(activity) == null);
        SettingsTest.click(activity, R.id.login_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        idleUntil("the logout", () -> Preferences.getToken().isEmpty());

        View dialog = login(activity, "reader@example.com", "reader2025");
        assertEquals(activity.getString(R.string.login_failed_too_many_users),
                ((TextView) dialog.findViewById(R.id.login_error_label)).getText().toString());
        // After this refusal the same button becomes the forced-login action, with its own label,
        // checked next.
        Button retry = dialog.findViewById(R.id.login_button);
        assertEquals(activity.getString(R.string.action_login_max_users), retry.getText().toString());
        assertTrue(Preferences.getToken().isEmpty());

        // Logging in anyway ends the token of the other device.
        retry.performClick();
        idleUntil("the login", () -> loginDialog(activity) == null);
        assertFalse(Preferences.getToken().isEmpty());
    }
}
