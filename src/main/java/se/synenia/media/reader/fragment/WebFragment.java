/*
 * Start-page tab that shows a web page in a WebView. It loads the URL supplied by the hosting
 * StartPageActivity and sends headers that mark the client as Android and report whether the user
 * is logged in. Setup runs in onResume, guarded by fragmentLoaded, so a UserTokenUpdatedEvent that
 * clears the flag makes the next resume reload the page with a fresh login header. Once the first
 * page has finished loading, link taps open in BrowserActivity, and links the URL utility treats
 * as external are offered to it first.
 */
package se.synenia.media.reader.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.BrowserActivity;
import se.synenia.media.reader.activity.StartPageActivity;
import se.synenia.media.reader.event.UserTokenUpdatedEvent;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.usermanager.UserManager;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.WebViewExternalUrlUtil;

public class WebFragment extends BaseFragment {

    private static final String HEADER_CLIENT_TYPE = "X-Prenly-Client-Type";
    private static final String CLIENT_TYPE_ANDROID = "android";
    private static final String HEADER_AUTH_STATUS = "X-Prenly-Is-Logged-In";
    private static final String AUTH_STATUS_LOGGED_IN = "1";
    private static final String AUTH_STATUS_NOT_LOGGED_IN = "0";

    private View view;
    private boolean isOriginalPage;
    private WebViewExternalUrlUtil webViewIntentUtil = new WebViewExternalUrlUtil();
    private UserManager userManager = new UserManager();
    private boolean fragmentLoaded = false;

    /**
     * Built anew for each load, so the login header reflects the current state: 1 when logged in
     * and 0 otherwise.
     */
    private Map<String, String> createHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put(HEADER_CLIENT_TYPE, CLIENT_TYPE_ANDROID);
        headers.put(HEADER_AUTH_STATUS, userManager.isLoggedIn() ? AUTH_STATUS_LOGGED_IN
                : AUTH_STATUS_NOT_LOGGED_IN);
        return headers;
    }

    /**
     * The fragment must be attached to a StartPageActivity, or the cast throws; the load itself is
     * posted to the main thread.
     */
    private void loadBaseUrl(final WebView webView) {
        final StartPageActivity startPageActivity = ((StartPageActivity)getActivity());

        Dispatch.async.main(() -> webView.loadUrl(startPageActivity.getCustomTabUrl().toString(), createHeaders()));
    }

    /**
     * A new fragment starts on its original page, so navigations before the first page finishes
     * load inside the WebView.
     */
    public WebFragment() {
        isOriginalPage = true;
    }

    public static WebFragment newInstance() {
        return new WebFragment();
    }

    private void setupTopBar() {
        RelativeLayout topbar = view.findViewById(R.id.top_bar);
        topbar.setBackgroundColor(Preferences.getTopbarColor());
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        final WebView webView = view.findViewById(R.id.web_view);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {

            // Fades the progress bar out over 150 ms and then removes it. From then on the WebView
            // counts as past its original page, so later navigations are routed out.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                final ProgressBar progressBar = WebFragment.this.view.findViewById(R.id.progress_bar);
                progressBar.animate()
                        .setDuration(150)
                        .alpha(0f)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                isOriginalPage = false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request.getUrl() == null) {
                    return false;
                }

                return shouldOverrideLoading(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null) {
                    return false;
                }

                return shouldOverrideLoading(url);
            }

            // External URLs are consumed when the utility reports that it handled them; otherwise
            // they follow the same rule as other links. Before any page has finished, the URL
            // loads in place (false), so navigations such as redirects during the first load stay
            // in the WebView. After that, each link opens in BrowserActivity with the URL under
            // extra_url, and the WebView stays where it is.
            private boolean shouldOverrideLoading(String url) {
                if (url == null) {
                    return false;
                }

                if (webViewIntentUtil.isExternalUrl(url)) {
                    if (webViewIntentUtil.handleUrl(webView, url)) return true;
                }

                if (!isOriginalPage) {
                    Intent intent = new Intent(getActivity(), BrowserActivity.class);
                    intent.putExtra("extra_url", url);
                    startActivity(intent);
                    return true;
                } else {
                    isOriginalPage = true;
                    return false;
                }
            }
        });

        // JavaScript is enabled, and wide viewport with overview mode scales pages to the view
        // width.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        loadBaseUrl(webView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_web, container, false);
        return view;
    }

    /**
     * Only marks the page as stale; the reload waits for the next onResume, so a token change
     * while the tab is on screen shows nothing until then.
     */
    public void onEventMainThread(UserTokenUpdatedEvent event) {
        fragmentLoaded = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // While the flag is clear, each resume installs the clients and settings again and starts
        // a new load in the existing WebView, rather than creating a new one.
        if (!fragmentLoaded) {
            setupTopBar();
            setupWebView();
            setupTopBar();
            fragmentLoaded = true;
        }
    }
}
