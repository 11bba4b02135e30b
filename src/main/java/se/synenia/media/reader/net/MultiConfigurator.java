package se.synenia.media.reader.net;

import java.net.HttpURLConnection;

import unnamed.HttpConnectionConfigurator;

/**
 * Applies several configurators to one connection, one after another in array order.
 */
public class MultiConfigurator implements HttpConnectionConfigurator {

    private HttpConnectionConfigurator[] mConfigurators;

    /**
     * The array is kept as given, not copied. A null array makes configure throw.
     */
    public MultiConfigurator(HttpConnectionConfigurator[] aConfigurators) {
        mConfigurators = aConfigurators;
    }

    @Override
    public void configure(HttpURLConnection aConnection) {
        // Order matters when configurators add the same header: each addRequestProperty call
        // appends a value rather than replacing one.
        for (HttpConnectionConfigurator configurator : mConfigurators) {
            configurator.configure(aConnection);
        }
    }
}
