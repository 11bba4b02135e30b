/*
 * Shows one reader page as template HTML inside a WebView, and links the page's JavaScript back to
 * the hosting reader activities. onCreateView resolves the page, issue and context issue
 * identifier. It then builds a WebViewClient that holds the template directory as a file base URL
 * plus the cached HTML, lets the subclass configure the WebView through initWebView, and loads the
 * HTML if the subclass agrees. The WebView stays hidden behind a progress bar until onPageFinished
 * reveals it. Link taps go to external apps and the template is reloaded, while
 * MustacheFragmentJavascriptInterface moves calls from page scripts onto the main thread.
 */
package se.synenia.media.reader.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.ArticleReaderActivity;
import se.synenia.media.reader.activity.BaseFragmentActivity;
import se.synenia.media.reader.activity.ReadingModeActivity;
import se.synenia.media.reader.activity.TemplateReadingModeActivity;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.event.MediaFetchedEvent;
import se.synenia.media.reader.model.Article;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.Media;
import se.synenia.media.reader.model.Page;
import se.synenia.media.reader.replica.ReplicaActivity;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.utils.StorageUtils;

/**
 * Subclasses supply initWebView, which configures the WebView and decides whether this class loads
 * the template HTML, and onMediaUpdated, which receives the media carried by each
 * MediaFetchedEvent.
 */
public abstract class HtmlViewPageFragment extends BaseFragment {

    public final static String JAVASCRIPT_INTERFACE_NAMESPACE = "SyneniaReader";
    private final static String TAG = HtmlViewPageFragment.class.getSimpleName();

    private WebView webView;
    /**
     * Set either by setPage or, if still null when the view is created, from the activity's page
     * at the pagePosition argument.
     */
    private Page page;
    private ProgressBar progressBar;
    private Context context;
    private IssueIdentifier contextIssueIdentifier;
    /**
     * Needed by createWebViewClient for the template checksum; while it is null no client is built
     * and the page never loads.
     */
    private Issue issue;

    /**
     * Holds the base URL and HTML for one page, so the template can be loaded at first and loaded
     * again after a link tap.
     */
    public class WebViewClient extends android.webkit.WebViewClient {

        private final String html;
        public final String baseUrl;
        private final ProgressBar mProgressBar;
        private final WebView webView;

        public WebViewClient(String baseUrl, String html, WebView webView, ProgressBar progressBar) {
            this.baseUrl = baseUrl;
            this.html = html;
            this.webView = webView;
            mProgressBar = progressBar;
        }

        /**
         * Falls back to the webview_template_failed string when the template cache returned null,
         * so the WebView always receives some text to show.
         */
        public String getHtml() {
            return html == null ? getString(R.string.webview_template_failed) : html;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Reassign the background images of media elements so that they get loaded
            runJavascript("var divs = document.querySelectorAll('div[data-media-source]');" +
                    "for (var i = 0; i < divs.length; i++) { " +
                    "divs[i].style.backgroundImage = divs[i].style.backgroundImage;" +
                    "}");

            // Revealing the view only here keeps the hidden WebView and the spinning progress bar
            // set in onCreateView until the first load completes; a reload after a link tap also
            // ends here.
            webView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
        }


        /** http and mailto links are opened in an external activity */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Any scheme starting with "http", https included, is handed to an external viewer.
            // shouldOverrideUrlLoading calls this for each link and stops the WebView's own load.
            if (url.startsWith("http")) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                try {
                    // Uses the fragment's startActivity, which needs the fragment to be attached;
                    // a missing handler app is only logged, and the tap then has no visible
                    // effect.
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "No app can open " + url, e);
                }
            } else if(url.startsWith("mailto:")) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                try {
                    getContext().startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "No app can open " + url, e);
                }
            }
        }

        /**
         * Every navigation is cancelled. The URL first goes through onPageStarted for a possible
         * hand-off, and then the page's own template HTML is loaded again so the WebView stays on
         * this page. Any other scheme, such as a relative link resolved against the file base URL,
         * therefore just reloads the template.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            onPageStarted(view, url, null);
            view.loadDataWithBaseURL(baseUrl, getHtml(), "text/html", "UTF-8", null);
            return true;
        }
    }

    /**
     * Methods called from page JavaScript. WebView invokes them off the main thread, so each posts
     * its work to the main thread and checks getActivity for null there, since the fragment may
     * have been detached in between.
     */
    public class MustacheFragmentJavascriptInterface {
        @JavascriptInterface
        public void goToArticle(final int articleIndex)  {
            Dispatch.async.main(() -> {
                // The cast assumes the host is a TemplateReadingModeActivity.
                TemplateReadingModeActivity activity = (TemplateReadingModeActivity) getActivity();
                if(activity != null) {
                    activity.setCurrentArticle(articleIndex, false);
                }
            });
        }

        @JavascriptInterface
        public void goToSection(final int sectionIndex) {
            Dispatch.async.main(() -> {
                TemplateReadingModeActivity activity = (TemplateReadingModeActivity) getActivity();
                if(activity != null) {
                    activity.setCurrentSection(sectionIndex, false);
                }
            });
        }

        @JavascriptInterface
        public void openReplicaForArticle(int value) {
            Dispatch.async.main(() -> {
                // The article comes from this fragment's page, and nothing happens when the page
                // is not an article; issue must already be set for the identifier lookup.
                Page page = getPage();
                if (page.isArticle()){
                    Article article = page.getArticle();
                    BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
                    if(activity != null) {
                        ReplicaActivity.startActivity(activity,
                                contextIssueIdentifier,
                                issue.getIdentifier(),
                                article.getId());
                    }
                }
            });
        }

        @JavascriptInterface
        public void shareArticle(int value) {
            Dispatch.async.main(() -> {
                Page page = getPage();
                if (page.isArticle()){
                    Article article = page.getArticle();
                    Context context = getContext();
                    // Sharing happens only under an ArticleReaderActivity host; any other host
                    // leaves the call without effect.
                    if (context instanceof ArticleReaderActivity) {
                        ((ArticleReaderActivity) context).shareArticle(article);
                    }
                }
            });
        }
    }

    public abstract boolean initWebView(Page page, WebView webView, WebViewClient webViewClient);
    public abstract void onMediaUpdated(Media media);


    private WebViewClient createWebViewClient() {
        TemplateReadingModeActivity activity = (TemplateReadingModeActivity) getActivity();
        if(activity != null && issue != null) {

            String templateChecksum = issue.getTemplateChecksum(page.getTemplateName());
            String basePath = "file://" + StorageUtils.getTemplateDir(page.getTitleId(), templateChecksum);
            String html = activity.getTemplateCache().getHtml(page);

            return new WebViewClient(basePath, html, webView, progressBar);
        }
        return null;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept for setUserVisibleHint, which skips its callback while this is still null.
        context = getContext();

        Bundle args = getArguments();
        // A page given through setPage takes precedence, and the arguments are read only when it
        // is missing. A missing pagePosition key reads as 0.
        if(page == null && args != null) {
            int pagePosition = args.getInt("pagePosition");
            if(getActivity() instanceof ReadingModeActivity) {
                ReadingModeActivity readingModeActivity = (ReadingModeActivity) getActivity();
                this.page = readingModeActivity.getPageByPosition(pagePosition);
                this.contextIssueIdentifier = readingModeActivity.getContextIssueIdentifier();
                this.issue = readingModeActivity.getIssue();
            }
        }

        View root = inflater.inflate(R.layout.fragment_html_page, container, false);
        webView = root.findViewById(R.id.web_view);
        progressBar = root.findViewById(R.id.progress_bar);
        // Hidden until onPageFinished, so a partly rendered page is never shown.
        webView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // An initial scale of 1 percent, together with wide viewport and overview mode below,
        // makes the WebView start zoomed out so the page width fits the view.
        webView.setInitialScale(1);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote inspection of the WebView is turned on only for debuggable builds on API 19
            // or newer.
            if (0 != (SyneniaReaderApplication.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        WebSettings settings = webView.getSettings();
        // Needed for the template's own scripts, the snippet run in onPageFinished and the
        // JavaScript interface methods.
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        if(page != null) {
            WebViewClient webViewClient = createWebViewClient();
            // Without a client the root is returned with the progress bar still spinning and
            // nothing loaded.
            if(webViewClient == null) return root;
            webView.setWebViewClient(webViewClient);

            TemplateReadingModeActivity activity = (TemplateReadingModeActivity) getActivity();
            if(activity != null)
                webView.setWebChromeClient(activity.getChromeClient());

            // The subclass may take over loading by returning false.
            if(initWebView(page, webView, webViewClient))
                webView.loadDataWithBaseURL(webViewClient.baseUrl, webViewClient.getHtml(), "text/html", "UTF-8", null);
        }

        return root;
    }


    public final Page getPage() {
        return page;
    }

    /**
     * Also takes the issue from the page, so page must be non-null; calling this before the view
     * is created keeps onCreateView from reading the arguments.
     */
    public void setPage(Page page) {
        this.page = page;
        this.issue = page.getIssue();
    }

    public final WebView getWebView() {
        return webView;
    }

    /**
     * Run javascript code, no matter what OS version.
     */
    public void runJavascript(String code) {
        // Simply use evaluateJavascript in if Kitkat or higher and loadUrl for lower versions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            webView.evaluateJavascript(code, null);
        else
            webView.loadUrl("javascript:(function(){" + code + "})()");
    }

    /**
     * Passes the fetched media straight to the subclass hook.
     */
    public void onEventMainThread(MediaFetchedEvent event) {
        onMediaUpdated(event.getMedia());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // context is assigned only in onCreateView, so a visibility hint that arrives before the
        // view exists sends no notification.
        if (isVisibleToUser && context != null && context instanceof ArticleReaderActivity) {
            ((ArticleReaderActivity) context).onHtmlPageDisplayed();
        }
    }
}
