/*
 * Adds client and device identification headers to an outgoing HTTP connection. For HTTPS
 * connections it also installs a NoSSLv3Factory as the socket factory.
 */
package se.synenia.media.reader.net.authenticator;

import android.util.Base64;

import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.net.NoSSLV3.NoSSLv3Factory;

import com.thetransactioncompany.jsonrpc2.client.ConnectionConfigurator;

public class ClientAuthenticator implements ConnectionConfigurator {

    @Override
    public void configure(HttpURLConnection aConnection) {

        String userTokenHeader;

        // This fixed string is Base64-encoded with NO_WRAP below, so the header value has no line
        // breaks. getBytes() uses the platform default charset.
        userTokenHeader = "CLIENT_ID|CLIENT_SECRET";

        // addRequestProperty appends rather than replaces. Configuring the same connection twice
        // sends each header twice.
        aConnection.addRequestProperty(
                "X-Synenia-Content-Client-Authorize",
                Base64.encodeToString(userTokenHeader.getBytes(), Base64.NO_WRAP));
        aConnection.addRequestProperty("X-Synenia-Content-Device-Id", SyneniaReaderApplication.getDeviceUuidString());

        // A new factory is created for each HTTPS connection. Plain HTTP connections skip this
        // step.
        if (aConnection instanceof HttpsURLConnection)
            ((HttpsURLConnection) aConnection).setSSLSocketFactory(new NoSSLv3Factory());
    }
}
