/*
 * Displays one section page as HTML in a WebView supplied by HtmlViewPageFragment. initWebView
 * records the client, the issue id and the checksums of the section's media, then loads the
 * client's HTML; each later media update whose checksum is in that set loads it again. Pause and
 * resume are passed on to the WebView, and a resume before initWebView has run leaves the screen
 * via back navigation.
 */
package se.synenia.media.reader.fragment;

import android.os.Bundle;
import android.webkit.WebView;

import java.util.HashSet;

import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.Media;
import se.synenia.media.reader.model.Page;
import se.synenia.media.reader.thread.Dispatch;

/**
 * Shows a single section in a WebView
 */
public class SectionFragment extends HtmlViewPageFragment {
    @SuppressWarnings("unused")
    private static final String TAG = SectionFragment.class.getSimpleName();

    private IssueIdentifier mIssueIdentifier;
    private HashSet<String> mMediaMap = new HashSet<>();
    private WebViewClient mWebViewClient;

    /**
     * Posts a load of the client's current HTML under its base URL to the main thread, so the
     * WebView is touched only there; each call repeats the load.
     */
    private void loadHtmlIfAllMediaIsAvailable() {
        Dispatch.async.main(() -> {
            getWebView().loadDataWithBaseURL(mWebViewClient.baseUrl, mWebViewClient.getHtml(), "text/html", "UTF-8", null);
        });
    }

    /**
     * Create a new instance of SectionFragment
     * @param pagePosition Page number within section
     * @return The new fragment.
     */
    public static SectionFragment newInstance(int pagePosition) {
        SectionFragment fragment = new SectionFragment();
        Bundle args = new Bundle();
        // Kept in the arguments bundle, which Android restores when it recreates the fragment.
        args.putInt("pagePosition", pagePosition);
        fragment.setArguments(args);
        return fragment;
    }

    public static SectionFragment newInstance(Page page) {
        SectionFragment fragment = new SectionFragment();
        // Hands the page over directly rather than through arguments.
        fragment.setPage(page);
        return fragment;
    }

    @Override
    public boolean initWebView(Page page, WebView webView, WebViewClient webViewClient) {
        // Pages can call this object from JavaScript under the name "SyneniaReader".
        webView.addJavascriptInterface(new MustacheFragmentJavascriptInterface(), "SyneniaReader");
        mWebViewClient = webViewClient;
        mIssueIdentifier = page.getIssue().getIdentifier();

        for (Media media : page.getSection().getMedia()) {
            // Checksums of the section's media; an update for any of them triggers a reload, and
            // duplicates collapse in the set.
            mMediaMap.add(media.getChecksum());
        }

        loadHtmlIfAllMediaIsAvailable();
        return false;
    }

    @Override
    public void onMediaUpdated(Media media) {
        if (mMediaMap.contains(media.getChecksum())) {
            loadHtmlIfAllMediaIsAvailable();
        }
    }

    @Override
    public void onPause() {
        // The WebView is paused before the fragment's own pause handling.
        getWebView().onPause();
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        // mIssueIdentifier is set only in initWebView; if it is still null on resume, the fragment
        // navigates back instead of resuming the WebView.
        if (mIssueIdentifier == null) {
            getActivity().onBackPressed();
            return;
        }
        getWebView().onResume();
    }
}
