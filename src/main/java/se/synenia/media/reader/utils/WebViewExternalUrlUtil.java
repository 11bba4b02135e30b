package se.synenia.media.reader.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Hands urls that a WebView cannot show itself (mailto:, tel:, intent:, market: and other
 * non-web schemes) to other apps.
 */
public class WebViewExternalUrlUtil {
    private static final String TAG = WebViewExternalUrlUtil.class.getSimpleName();
    private static final String EXTRA_BROWSER_FALLBACK_URL = "browser_fallback_url";

    /**
     * Returns true when the url has a scheme other than http, https, about, data, file or
     * javascript.
     */
    public boolean isExternalUrl(String url) {
        // A url without a scheme, such as a relative path, stays in the web view.
        String scheme = Uri.parse(url).getScheme();
        if (scheme == null) {
            return false;
        }
        // Locale.US keeps case folding of the scheme independent of the device language, as with
        // the Turkish dotted i.
        switch (scheme.toLowerCase(Locale.US)) {
            case "http":
            case "https":
            case "about":
            case "data":
            case "file":
            case "javascript":
                return false;
            default:
                return true;
        }
    }

    /**
     * Opens the url in the app that handles it. An intent: url without such an app loads its
     * browser_fallback_url in the web view instead. Returns false when nothing could handle it.
     */
    public boolean handleUrl(WebView webView, String url) {
        Intent intent;
        try {
            if (url.toLowerCase(Locale.US).startsWith("intent:")) {
                // Only browsable activities, and no explicit component, may be started from a
                // page.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
            } else {
                // Uri.parse does not validate the url, so only intent: urls can reach the catch
                // below.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
        } catch (URISyntaxException e) {
            Log.w(TAG, "Bad url " + url, e);
            return false;
        }

        try {
            webView.getContext().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // Only intent: urls can carry this extra; for a plain ACTION_VIEW intent it is null.
            String fallbackUrl = intent.getStringExtra(EXTRA_BROWSER_FALLBACK_URL);
            if (fallbackUrl != null) {
                webView.loadUrl(fallbackUrl);
                return true;
            }
            Log.w(TAG, "No app handles " + url);
            return false;
        }
    }
}
