/*
 * Authority whose login shows a LoginModalDialog on the current activity. Its success callback
 * goes through AuthorityBase.loginSuccess, while logout goes straight to logoutSuccess.
 */
package se.synenia.media.reader.net.authorization;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.dialog.LoginModalDialog;
import se.synenia.media.reader.usermanager.UserManager;

public class PrenlyAuthority extends AuthorityBase {

    public PrenlyAuthority(String authorityType) {
        super(authorityType, new UserManager());
    }

    @Override
    public void login(Runnable onSuccess) {
        String dialogTag = LoginModalDialog.getStaticDialogTag();
        // The current activity must be a non-null FragmentActivity. Otherwise this line throws a
        // ClassCastException or a NullPointerException.
        FragmentActivity activity = ((FragmentActivity) SyneniaReaderApplication.getCurrentActivity());
        FragmentManager fm = activity.getSupportFragmentManager();
        // Only show the login dialog if it is not already showing
        if (fm.findFragmentByTag(dialogTag) == null) {
            // If a dialog with this tag is already showing, the onSuccess passed to this call is
            // never run. Otherwise loginSuccess runs it and then notifies the token change.
            LoginModalDialog dialog = LoginModalDialog.newInstance(() -> loginSuccess(onSuccess));
            dialog.show(activity);
        }
    }

    @Override
    public void logout() {
        // Passes through to AuthorityBase, which calls userManager.logout(true).
        logoutSuccess();
    }

    /**
     * Redirect codes and activity results are ignored by this authority.
     */
    @Override
    public void handleCodeFromRedirect(String code) {}

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {}
}
