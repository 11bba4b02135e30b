package se.synenia.media.reader;

import se.synenia.media.reader.model.ArticleInfo;

/**
 * Server addresses and build switches. The content server is a setting: the Java system property
 * "reader.baseUrl" gives the JSON-RPC url, which is also the base of the media urls.
 */
public class Config {
    private static final String DEFAULT_BASE_URL = "http://localhost:8080/";

    /**
     * Always ends with '/', since media urls are this plus "media/get/".
     */
    public static String baseJsonRpcUrl = withTrailingSlash(System.getProperty("reader.baseUrl", DEFAULT_BASE_URL));

    /**
     * The same server without the trailing '/', since paths such as "/api/native-reader/v1/" are
     * appended to it.
     */
    public static String baseUrl = baseJsonRpcUrl.substring(0, baseJsonRpcUrl.length() - 1);

    /**
     * Static fields are set in the order written, so this and baseUrl must stay below
     * baseJsonRpcUrl, or they would read it as null.
     */
    public static String privacyPolicyUrl = System.getProperty("reader.privacyPolicyUrl", baseUrl + "/privacy-policy");

    /**
     * When set, every article is read with this page format instead of its own.
     */
    public static ArticleInfo.PageFormatType forcedArticleType = null;

    private static String withTrailingSlash(String url) {
        // A url that already ends in '/' is kept as it is, so baseUrl always drops exactly one
        // character.
        return url.endsWith("/") ? url : url + "/";
    }
}
