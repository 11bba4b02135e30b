/*
 * Carries a token and URL string pair, read-only through two getters.
 */
package se.synenia.media.reader.net.response;

public class BundleResponse {
    private String token;
    private String url;

    public String getToken() {
        return token;
    }

    public String getUrl() {
        return url;
    }
}
