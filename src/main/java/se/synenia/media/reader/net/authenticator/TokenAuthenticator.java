/*
 * Sets up a connection for a user-authenticated call. It adds the client authorization header, the
 * device id, a Bearer token, a fixed app version header and, when asked, a background-call marker.
 * HTTPS connections also get a NoSSLv3Factory.
 */
package se.synenia.media.reader.net.authenticator;

import android.util.Base64;

import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.net.NoSSLV3.NoSSLv3Factory;

import com.thetransactioncompany.jsonrpc2.client.ConnectionConfigurator;

public class TokenAuthenticator implements ConnectionConfigurator {

    /**
     * The token is fixed when the object is constructed. A changed token needs a new
     * authenticator. A null token becomes the literal text "Bearer null" through string
     * concatenation.
     */
    private String token;
    private boolean backgroundCall;

    public TokenAuthenticator(final String token, final boolean backgroundCall) {
        this.token = token;
        this.backgroundCall = backgroundCall;
    }

    @Override
    public void configure(HttpURLConnection aConnection) {

        String userTokenHeader;

        // Encoded the same way as in ClientAuthenticator, as Base64 of the default-charset bytes
        // with NO_WRAP.
        userTokenHeader = "CLIENT_ID|CLIENT_SECRET";

        // Headers are appended, not replaced. Reusing one connection for two configure calls
        // duplicates them.
        aConnection.addRequestProperty(
                "X-Synenia-Content-Client-Authorize",
                Base64.encodeToString(userTokenHeader.getBytes(), Base64.NO_WRAP));
        aConnection.addRequestProperty("X-Synenia-Content-Device-Id", SyneniaReaderApplication.getDeviceUuidString());
        aConnection.addRequestProperty("Authorization", "Bearer " + token);
        aConnection.addRequestProperty("X-Prenly-App-Version", "8.11.5");
        // When backgroundCall is false, the header is left out entirely rather than sent as
        // "false".
        if (backgroundCall)
            aConnection.addRequestProperty("X-Prenly-Background-Call", "true");

        if (aConnection instanceof HttpsURLConnection)
            ((HttpsURLConnection) aConnection).setSSLSocketFactory(new NoSSLv3Factory());
    }
}
