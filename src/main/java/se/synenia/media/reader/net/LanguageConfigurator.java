package se.synenia.media.reader.net;

import com.thetransactioncompany.jsonrpc2.client.ConnectionConfigurator;

import java.net.HttpURLConnection;
import java.util.Locale;

/**
 * Tells the server the device language, so texts come back in it where the server has them.
 */
public class LanguageConfigurator implements ConnectionConfigurator {

    @Override
    public void configure(HttpURLConnection aConnection) {
        // Sends a BCP 47 tag such as sv-SE. The header is added, so an existing Accept-Language
        // stays.
        aConnection.addRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag());
    }
}
