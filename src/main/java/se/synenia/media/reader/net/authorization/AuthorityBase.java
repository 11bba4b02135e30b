/*
 * Base for login providers. It holds a type string and a UserManager, and defines the login,
 * logout, redirect-code and activity-result hooks that subclasses implement. Subclasses call
 * loginSuccess and logoutSuccess to finish the shared steps.
 */
package se.synenia.media.reader.net.authorization;

import android.content.Intent;

import se.synenia.media.reader.usermanager.UserManager;

public abstract class AuthorityBase {

    private final String authorityType;
    public final UserManager userManager;

    public AuthorityBase(String authorityType, UserManager userManager) {
        this.authorityType = authorityType;
        this.userManager = userManager;
    }

    abstract public void logout();
    abstract public void handleCodeFromRedirect(String code);
    abstract public void onResult(int requestCode, int resultCode, Intent data);
    abstract public void login(Runnable onSuccess);

    /**
     * The caller's callback runs first, and only then is the user manager told that the token
     * changed.
     */
    public void loginSuccess(Runnable onSuccess) {
        onSuccess.run();
        userManager.notifyUserTokenChanged();
    }

    public void logoutSuccess() {
        userManager.logout(true);
    }

    /**
     * Final convenience overload that logs in with an empty callback. Subclasses override only the
     * Runnable version.
     */
    public final void login() {
        login(() -> {
        });
    }

    public final String getAuthorityType() {
        return authorityType;
    }

}
