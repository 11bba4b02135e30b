package se.synenia.media.reader.fragment;

import android.webkit.WebView;

import java.util.HashSet;

import se.synenia.media.reader.model.Article;
import se.synenia.media.reader.model.Media;
import se.synenia.media.reader.model.Page;
import se.synenia.media.reader.thread.Dispatch;

/**
 * Shows a single article page rendered from its Mustache template in a WebView.
 */
public class ArticleFragment extends HtmlViewPageFragment {
    @SuppressWarnings("unused")
    private static final String TAG = ArticleFragment.class.getSimpleName();

    /**
     * Checksums of the media of this article and of its child articles. It is filled in
     * initWebView and only grows.
     */
    private HashSet<String> mMediaMap = new HashSet<>();
    private WebViewClient mWebViewClient;

    public static BaseFragment newInstance(Page page) {
        ArticleFragment fragment = new ArticleFragment();
        fragment.setPage(page);
        return fragment;
    }

    @Override
    public boolean initWebView(Page page, WebView webView, WebViewClient webViewClient) {
        // Pages can call this object from JavaScript under the name "SyneniaReader".
        webView.addJavascriptInterface(new MustacheFragmentJavascriptInterface(), JAVASCRIPT_INTERFACE_NAMESPACE);
        // Kept to rebuild the page from its base URL and HTML when media is updated.
        mWebViewClient = webViewClient;

        // The article's media and that of its child articles, so that only their updates reload
        // the page.
        Article article = page.getArticle();
        for (Media media : article.getMedia()) {
            mMediaMap.add(media.getChecksum());
        }
        // The filter a -> true takes every child article.
        for (Article child : page.getIssue().getChildArticles(article.getId(), a -> true)) {
            for (Media media : child.getMedia()) {
                mMediaMap.add(media.getChecksum());
            }
        }

        // The base class loads the HTML.
        return true;
    }

    /**
     * Media downloaded after the page was loaded shows once the HTML is loaded again.
     */
    @Override
    public void onMediaUpdated(Media media) {
        // Updates are ignored until initWebView has run, and media of other articles never reloads
        // the page.
        if (mWebViewClient != null && mMediaMap.contains(media.getChecksum())) {
            // The update may arrive on another thread, and WebView calls must happen on the main
            // thread.
            Dispatch.async.main(() -> getWebView().loadDataWithBaseURL(mWebViewClient.baseUrl,
                    mWebViewClient.getHtml(), "text/html", "UTF-8", null));
        }
    }

    @Override
    public void onPause() {
        // Paused before the fragment's own pause and resumed after its resume, so the WebView runs
        // only while the fragment is resumed.
        getWebView().onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getWebView().onResume();
    }
}
