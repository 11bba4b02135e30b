/*
 * Combines several ConnectionConfigurator instances into one, so a client that accepts a single
 * configurator can apply all of them to each HttpURLConnection.
 */
package se.synenia.media.reader.net;

import java.net.HttpURLConnection;

import com.thetransactioncompany.jsonrpc2.client.ConnectionConfigurator;

public class MultiConfigurator implements ConnectionConfigurator {

    private ConnectionConfigurator[] mConfigurators;

    public MultiConfigurator(ConnectionConfigurator[] aConfigurators) {
        mConfigurators = aConfigurators;
    }

    @Override
    public void configure(HttpURLConnection aConnection) {
        // Configurators run in array order on the same connection. A null array throws here.
        for (ConnectionConfigurator configurator : mConfigurators) {
            configurator.configure(aConnection);
        }
    }
}
