/*
 * Slideshow page that plays a video by wrapping the Video's embed HTML in a full-height black page
 * and loading it into a WebView. newInstance stores the adapter, video and caption through init.
 * onCreateView then inflates the layout and configures the WebView in one step, so the video must
 * be set before the view is created. Any navigation the embedded page starts is passed to an
 * external app through an ACTION_VIEW intent instead of loading inside the page.
 */
package se.synenia.media.reader.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.percentlayout.widget.PercentRelativeLayout;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.SlideshowAdapter;
import se.synenia.media.reader.model.Video;

public class VideoSlideshowFragment extends SlideshowFragment {
    private static final String TAG = VideoSlideshowFragment.class.getSimpleName();

    private WebView webView = null;
    private Video video = null;

    public VideoSlideshowFragment() {}

    /**
     * Returns null when init throws, so callers must handle a missing page.
     */
    public static VideoSlideshowFragment newInstance(SlideshowAdapter adapter, Video video, Spanned caption) {
        try {
            VideoSlideshowFragment fragment = new VideoSlideshowFragment();
            fragment.init(adapter, video, caption);
            return fragment;
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return null;
    }

    /**
     * Requests immersive sticky full screen: the status and navigation bars hide and come back
     * only briefly after a swipe, and the layout-stable flags keep the content from resizing when
     * they do.
     */
    @SuppressLint("InlinedApi")
    private void hideSystemUi() {
        int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        webView.setSystemUiVisibility(uiOptions);
    }

    private void initializeWebView(PercentRelativeLayout layout) {
        // The embed code is inserted verbatim between the body tags.
        String html = wrapEmbedCode(video.getEmbedCode());

        webView = layout.findViewById(R.id.web_view);
        hideSystemUi();
        webView.loadData(html, "text/html", "UTF-8");
        webView.getSettings().setAllowFileAccess(true);
        // Zoom is turned off so gestures don't rescale the player, and wide viewport with overview
        // mode fits the page to the view width.
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebChromeClient(new WebChromeClient());

        // Third-party cookies are accepted for this WebView, so the embedded frame, which can come
        // from another origin, keeps its cookies.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.acceptCookie();
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // Both overloads send the link out, covering the request-based callback and the
        // string-based one. Returning true stops the WebView from loading the link itself, and a
        // null URL falls through to normal loading.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                if (url == null) {
                    return false;
                }

                startActivity(url);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null) {
                    return false;
                }

                startActivity(Uri.parse(url));
                return true;
            }

            // If no installed app handles the link, the failure is only logged and the page stays
            // as it was.
            private void startActivity(Uri url) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(url);
                try {
                    VideoSlideshowFragment.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "No app can open " + url, e);
                }
            }
        });
    }

    /**
     * Makes html, body and the player iframe fill the view with no margins, scrollbars or border,
     * on a black background.
     */
    private String wrapEmbedCode(String embedCode) {
        return
                "<html>" +
                        "<style>" +
                        " html, body, div, iframe {" +
                        " height: 100%;" +
                        " overflow: hidden;" +
                        " margin: 0;" +
                        " padding: 0;" +
                        " background-color: black;" +
                        " }" +
                        " iframe {" +
                        " border:none;" +
                        " }" +
                        " body\u00a0{" +
                        " background-color:black;" +
                        " }" +
                        "</style>" +
                        "<body>" +
                        embedCode +
                        "</body>" +
                        "</html>";
    }

    /**
     * Keeps the Video so onCreateView can read its embed code; the caption is handled by the base
     * class.
     */
    public void init(SlideshowAdapter adapter, Video video, Spanned caption) {
        super.init(adapter, checksum, caption);
        this.video = video;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PercentRelativeLayout layout = (PercentRelativeLayout) inflater.inflate(R.layout.fragment_reader_vimeo_slideshow_page,
            container, false);
        initializeWebView(layout);
        return layout;
    }
}
