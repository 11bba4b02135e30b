/*
 * Authority used when no login provider applies. Login runs the callback at once, and every other
 * hook does nothing.
 */
package se.synenia.media.reader.net.authorization;

import android.content.Intent;

import se.synenia.media.reader.usermanager.UserManager;

public class NoAuthority extends AuthorityBase {

    public NoAuthority() {
        super("none", new UserManager());
    }

    @Override
    public void login(Runnable onSuccess) {
        // The callback runs directly rather than through loginSuccess, so notifyUserTokenChanged
        // is never called.
        onSuccess.run();
    }

    @Override
    public void logout() {}

    @Override
    public void handleCodeFromRedirect(String code) {}

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
    }
}
