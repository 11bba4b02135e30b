/*
 * Shows one web page in a WebView under a top bar, set up from intent extras: URL, title, bar
 * colours, a flag that disables navigation, and an optional interstitial bundle. onCreate inflates
 * the layout, wires the buttons, applies the navigation flag, and loads the URL. If an
 * interstitial is present, it then loads that interstitial's script for the current orientation as
 * HTML, and finally colours the top bar. The WebViewClient sends external URLs to a helper. When
 * navigation is disabled, links followed after the first page has finished open in a new
 * BrowserActivity, tracked through the originalPage flag. Back steps through the WebView history
 * and closes the activity when there is none left.
 */
package se.synenia.media.reader.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import se.synenia.media.reader.R;
import se.synenia.media.reader.model.Font;
import se.synenia.media.reader.model.FontWeight;
import se.synenia.media.reader.model.InterstitialDTO;
import se.synenia.media.reader.utils.ColorUtils;
import se.synenia.media.reader.utils.SnackBarHelper;
import se.synenia.media.reader.utils.WebViewExternalUrlUtil;
import se.synenia.media.reader.utils.analytics.Analytics;

import androidx.core.app.ShareCompat;

/**
 * Activity that shows a regular browser page.
 */
public class BrowserActivity extends Activity {

    /**
     * Intent extra keys that callers use to configure this activity.
     */
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_URL = "extra_url";
    public static final String EXTRA_INTERSTITITAL = "extra_interstitial";
    public static final String EXTRA_TOP_BAR_COLOR = "extra_top_bar_color";
    public static final String EXTRA_TOP_BAR_TINT_COLOR = "extra_top_bar_text_color";
    public static final String EXTRA_DISABLE_NAVIGATION = "extra_hide_navigation";

    /**
     * Non-null only when the launching intent carries the interstitial extra.
     */
    private InterstitialDTO interstitial = null;
    private boolean disableNavigation = false;
    /**
     * True until the first page finishes loading, and set back to true by every load allowed to
     * happen in place.
     */
    private boolean originalPage = true;
    /**
     * Decides which URLs are external and tries to hand them off outside the WebView.
     */
    private WebViewExternalUrlUtil webViewIntentUtil = new WebViewExternalUrlUtil();

    /**
     * Choice of script by case: in portrait with both scripts, the portrait one is used; in
     * portrait with only a landscape script, the landscape one; in landscape with both, the
     * landscape one; in landscape with only a portrait script, the portrait one.
     */
    private void loadScriptForOrientation() {
        int orientation = getResources().getConfiguration().orientation;

        String scriptCode = interstitial.getScriptPortrait();
        String landscapeCode = interstitial.getScriptLandscape();

        // In portrait the landscape script is only a fallback; otherwise it is preferred when present
        if (orientation == Configuration.ORIENTATION_PORTRAIT ? scriptCode == null : landscapeCode != null) {
            scriptCode = landscapeCode;
        }

        // With neither script present, the page loaded from the URL extra stays in place.
        if (scriptCode == null) {
            return;
        }

        WebView webView = findViewById(R.id.web_view);

        // No base URL is given, and the script is placed inside a centred HTML body before
        // loading.
        webView.loadDataWithBaseURL(null, wrap(scriptCode), "text/html", "UTF-8", null);
    }

    /**
     * The system-bar flags must be set for the status bar colour to take effect; updateTopBar
     * calls this only on API 21 and later, where setStatusBarColor exists.
     */
    private void setStatusBarColor(int statusBarColor) {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(statusBarColor);
    }

    private void setupBrowserButton() {
        ImageButton browserButton = findViewById(R.id.open_browser_button);
        browserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebView webView = findViewById(R.id.web_view);

                // Open in browser
                Intent webIntent = new Intent(Intent.ACTION_VIEW);
                // If the page has not loaded, getUrl may be null, and the tap then does nothing.
                String url = webView.getUrl();
                if (url == null) {
                    return;
                }
                webIntent.setData(Uri.parse(url));
                try {
                    startActivity(webIntent);
                } catch (ActivityNotFoundException e) {
                    // No app can show the page; the tap does nothing.
                }
            }
        });
    }

    private void setupCloseButton() {
        ImageButton closeButton = findViewById(R.id.close_button);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void setupPageNameLabel() {
        TextView pageNameLabel = findViewById(R.id.page_name_label);
        Typeface typeface = Font.app.getTypeface(this, FontWeight.REGULAR);
        pageNameLabel.setTypeface(typeface);
    }

    private void setupShareButton() {
        final WebView webView = findViewById(R.id.web_view);
        ImageButton shareButton = findViewById(R.id.share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The share text is the WebView's current URL, and the resolveActivity check skips
                // the share when no app can handle it.
                Intent intent = ShareCompat.IntentBuilder.from(BrowserActivity.this).setType("text/plain")
                        .setText(webView.getUrl()).getIntent();
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Must run after setContentView, because each step looks up its views in the inflated layout.
     */
    private void setupViews() {
        setupPageNameLabel();
        setupWebView();
        setupCloseButton();
        setupShareButton();
        setupBrowserButton();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        final WebView webView = findViewById(R.id.web_view);
        final ProgressBar progressBar = findViewById(R.id.progress_bar);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        // Overview mode together with a wide viewport lets pages lay out at their own width and be
        // scaled to fit the screen.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setAppCacheEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // While navigation is disabled, the progress bar is never shown or updated.
                if(!disableNavigation) {
                    // Shows the bar again when a new load starts below the maximum after it was
                    // hidden by onPageFinished.
                    if (newProgress < progressBar.getMax() && progressBar.getVisibility() == View.GONE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    // Forward progress animates over 500 ms with deceleration, while a lower value
                    // is set at once without animation.
                    if (newProgress > progressBar.getProgress()) {
                        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", newProgress);
                        animation.setDuration(500);
                        animation.setInterpolator(new DecelerateInterpolator());
                        animation.start();
                    } else {
                        progressBar.setProgress(newProgress);
                    }
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // After the first finished page, navigation-disabled mode starts sending link
                // loads to a new activity.
                originalPage = false;
                progressBar.setVisibility(View.GONE);
                // Reset to zero so that the next load animates up from the start.
                progressBar.setProgress(0);

                TextView label = findViewById(R.id.page_name_label);
                label.setText(view.getTitle());

                // Sent on every finished page while an interstitial is set, not only on the first
                // one.
                if (interstitial != null) {
                    Analytics.sendInterstitialDisplayed(BrowserActivity.this, interstitial);
                }
            }

            // Returns true when the URL was handled outside this WebView, and false to let the
            // WebView load it itself.
            private boolean shouldOverrideLoading(String url) {
                if (url == null) {
                    return false;
                }
                // If an external URL cannot be handed off, it falls through to the same rules as
                // any other URL.
                if (webViewIntentUtil.isExternalUrl(url)) {
                    if (webViewIntentUtil.handleUrl(webView, url)) {
                        return true;
                    }
                }

                // With navigation disabled, loads (redirects included) are allowed in place until
                // the original page has finished; after that, link loads open in a new
                // BrowserActivity, which does not receive the disable flag.
                if (disableNavigation && !originalPage) {
                    // If there is internal navigation, load it in a new browser
                    Intent intent = new Intent(BrowserActivity.this, BrowserActivity.class);
                    intent.putExtra(EXTRA_URL, url);
                    startActivity(intent);
                    return true;
                }

                // Marks the load that is about to start in place as the current original page, so
                // redirects it triggers also stay in place.
                originalPage = true;
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Shows the same generic failure message whatever the error code or description.
                super.onReceivedError(view, errorCode, description, failingUrl);
                SnackBarHelper.showSnackBar(getString(R.string.toastmsg_request_failed));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return shouldOverrideLoading(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                return shouldOverrideLoading(url);
            }
        });
    }

    /**
     * Only the share and open-in-browser buttons are hidden; the close button stays visible.
     */
    private void updateNavigationVisibility() {
        ImageButton shareButton = findViewById(R.id.share_button);
        ImageButton openBrowserButton = findViewById(R.id.open_browser_button);

        int visibility = disableNavigation ? View.GONE : View.VISIBLE;

        shareButton.setVisibility(visibility);
        openBrowserButton.setVisibility(visibility);
    }

    private void updateTopBar() {
        // Zero means no colour was given, so a colour value of exactly 0 cannot be chosen through
        // this extra.
        int topBarColor = getIntent().getIntExtra(EXTRA_TOP_BAR_COLOR, 0);
        if (topBarColor != 0) {
            findViewById(R.id.top_bar).setBackgroundColor(topBarColor);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The status bar gets a darker shade of the bar colour, darkened by a factor of
                // 0.15.
                setStatusBarColor(ColorUtils.darken(topBarColor, 0.15));
            }
        }

        int topBarTextColor = getIntent().getIntExtra(EXTRA_TOP_BAR_TINT_COLOR, 0);
        TextView titleLabel = findViewById(R.id.title_label);
        TextView pageNameLabel = findViewById(R.id.page_name_label);
        if (topBarTextColor != 0) {
            // SRC_IN recolours each icon with the tint colour while keeping the icon's own shape
            // and transparency.
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(topBarTextColor, PorterDuff.Mode.SRC_IN);
            ImageButton openBrowserButton = findViewById(R.id.open_browser_button);
            openBrowserButton.setColorFilter(colorFilter);
            ImageButton closeButton = findViewById(R.id.close_button);
            closeButton.setColorFilter(colorFilter);
            ImageButton shareButton = findViewById(R.id.share_button);
            shareButton.setColorFilter(colorFilter);

            titleLabel.setTextColor(topBarTextColor);

            Drawable pageNameLabelBackground = pageNameLabel.getBackground();
            // The label background is multiplied by the tint colour at 10% alpha, giving it a
            // light tint of the text colour.
            int overlayColor = ColorUtils.setAlpha(topBarTextColor, 0.1f);
            PorterDuffColorFilter pageNameLabelColorFilter = new PorterDuffColorFilter(overlayColor, PorterDuff.Mode.MULTIPLY);
            pageNameLabelBackground.setColorFilter(pageNameLabelColorFilter);

            pageNameLabel.setTextColor(topBarTextColor);
        }

        String title = getIntent().getStringExtra(EXTRA_TITLE);

        // The page-name label is always hidden here and the title label shown, even when no title
        // extra is present.
        pageNameLabel.setVisibility(View.GONE);
        titleLabel.setVisibility(View.VISIBLE);
        titleLabel.setText(title);
    }

    /**
     * The code is inserted into the HTML as it is, without escaping.
     */
    private String wrap(String code) {
        return "<html><body><center>" + code + "</center></body></html>";
    }

    @Override
    public void onBackPressed() {
        WebView webView = findViewById(R.id.web_view);
        // Steps back through the WebView's own history first, and closes the activity only when
        // there is nothing left to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_browser);
        setupViews();

        // Applied before the URL loads, so the progress and link callbacks see the flag from the
        // first load.
        setDisableNavigation(getIntent().getBooleanExtra(EXTRA_DISABLE_NAVIGATION, false));

        String url = getIntent().getStringExtra(EXTRA_URL);
        ((WebView) findViewById(R.id.web_view)).loadUrl(url);

        // The interstitial script is loaded after the URL, so it is the most recent load in the
        // WebView.
        if (getIntent().hasExtra(EXTRA_INTERSTITITAL)) {
            interstitial = new InterstitialDTO(getIntent().getBundleExtra(EXTRA_INTERSTITITAL));
            loadScriptForOrientation();
        }

        // Runs last; it depends on the views wired in setupViews and sets the final visibility of
        // the two labels.
        updateTopBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This class does not extend the base activity, so it registers itself as the current
        // activity on each resume.
        SyneniaReaderApplication.setCurrentActivity(this);
    }

    /**
     * Public, and updates the button visibility immediately as well as storing the flag.
     */
    public void setDisableNavigation(boolean disableNavigation) {
        this.disableNavigation = disableNavigation;
        updateNavigationVisibility();
    }
}
