/*
 * Asks the authentication API whether the user's token is still valid. When the response carries
 * error code -32009, the user is logged out, an ApiTokenNotValidEvent is posted with no issue and
 * an empty restart action, and the run reports failure. Any other response counts as success.
 */
package se.synenia.media.reader.job;

import java.net.MalformedURLException;

import se.synenia.media.reader.event.ApiTokenNotValidEvent;
import se.synenia.media.reader.net.AuthenticationApi;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.usermanager.UserManager;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException;

public class UserTokenValidJob extends Job {

    private UserManager userManager;

    public UserTokenValidJob() {
        userManager = new UserManager();
    }

    @Override
    public boolean onRun() throws MalformedURLException, JSONRPC2SessionException {
        JSONRPC2Response response = AuthenticationApi.userTokenValid();
        // Short-circuiting means getError is read only from an unsuccessful response. An error
        // with any other code still falls through and returns true.
        if (!response.indicatesSuccess() && response.getError().getCode() == -32009) {
            userManager.logout(true);
            // Inform about the reset state by posting ApiTokenNotValidEvent.
            EventBus.getDefault().post(new ApiTokenNotValidEvent(null, () -> {}));
            // The false result leaves completedSuccessfully false for this job.
            return false;
        }
        return true;
    }
}
