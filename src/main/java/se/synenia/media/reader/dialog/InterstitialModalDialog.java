/*
 * Shows an advertisement as HTML in a WebView inside a modal dialog. onCreate reads the ad id and
 * title id from the fragment arguments and dismisses if either is missing. onViewCreated
 * configures the WebView, the title and the entry animation. onResume asks the ads manager for the
 * ad and loads it on the main thread. After the first page finishes, the window expands to full
 * screen and later navigations open in the in-app browser. A horizontal swipe wider than 200
 * pixels dismisses the dialog.
 */
package se.synenia.media.reader.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.Nullable;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.BrowserActivity;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.ads.AdsManager;
import se.synenia.media.reader.ads.model.InterstitialAd;
import se.synenia.media.reader.utils.SnackBarHelper;
import se.synenia.media.reader.utils.analytics.Analytics;

import autodispose2.AutoDispose;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import unnamed.DefaultLogger;
import unnamed.Logger;

public class InterstitialModalDialog extends ModalDialog {

    public static final String TAG = InterstitialModalDialog.class.getSimpleName();
    public static final String ARG_FROM_RIGHT = "from_right";
    public static final String ARG_INTERSTITIAL_AD_ID = "ad_id";
    public static final String ARG_INTERSTITIAL_AD_TITLE_ID = "title_id";

    /**
     * Stays true until the first onPageFinished. While true, URL loads stay in the WebView so the
     * wrapped ad page can render; after that, every load counts as an ad selection.
     */
    private boolean isOriginalPage = true;
    private WebView webView;
    private String interstitialAdId;
    /**
     * Set to -1 in onCreate when the title id argument is absent; that value makes onCreate
     * dismiss.
     */
    private int titleId;
    private Logger logger = new DefaultLogger();
    /**
     * Resolved from the application singleton when the fragment instance is constructed.
     */
    private AdsManager adsManager = SyneniaReaderApplication.getInstance().adsManager;

    /**
     * X positions of the current touch gesture. They are boxed Floats so that null can mean "no
     * end point recorded for this gesture yet".
     */
    private Float startSwipeX;
    private Float endSwipeX;

    /**
     * Chooses the script for the current orientation and falls back to the other one when that is
     * null. For example, a landscape device with only a portrait script loads the portrait script.
     * Any orientation other than portrait, including undefined, prefers landscape.
     */
    private void loadAd(InterstitialAd ad) {
        int orientation = getResources().getConfiguration().orientation;
        String portraitScript = ad.getScriptPortrait();
        String landscapeScript = ad.getScriptLandscape();

        String script = null;
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                script = portraitScript != null ? portraitScript : landscapeScript;
                break;
            default:
                script = landscapeScript != null ? landscapeScript : portraitScript;
                break;
        }

        // The HTML is loaded as data with no base or history URL. When it finishes, onPageFinished
        // flips isOriginalPage.
        webView.loadDataWithBaseURL(null, wrap(script), "text/html", "UTF-8", null);
    }

    /**
     * The values go into the argument Bundle, which the fragment framework keeps across
     * recreation; onCreate validates them.
     */
    public static InterstitialModalDialog newInstance(int titleId, String adId, boolean fromRight) {
        Bundle args = new Bundle();
        args.putInt(ARG_INTERSTITIAL_AD_TITLE_ID, titleId);
        args.putString(ARG_INTERSTITIAL_AD_ID, adId);
        args.putBoolean(ARG_FROM_RIGHT, fromRight);
        InterstitialModalDialog dialog = new InterstitialModalDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The label always shows the generic advertisement string, not anything derived from titleId.
     */
    private void setupContent() {
        TextView titleLabel = getView().findViewById(R.id.title_label_interstitial);
        webView = getView().findViewById(R.id.web_view_interstitial);
        titleLabel.setText(getString(R.string.advertisement));

        boolean fromRight = getArguments().getBoolean(ARG_FROM_RIGHT);
        // This runs from onViewCreated, after ModalDialog.onCreateView set the up-to-down slide,
        // so it replaces that animation. fromRight false selects left-to-right.
        if (!fromRight) {
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimationFromLeftToRight;
        } else {
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimationFromRightToLeft;
        }
    }

    /**
     * JavaScript is enabled so the ad scripts can run. The wide viewport makes the WebView honor
     * the viewport meta tag that wrap adds.
     */
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    private void setupWebView() {
        webView = getView().findViewById(R.id.web_view_interstitial);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setAppCacheEnabled(true);

        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new WebViewClient() {

            // Once the ad has been displayed, further navigation opens in the in-app browser.
            private boolean shouldOverrideLoading(String url) {
                // Returning false lets the WebView load the URL itself. Returning true cancels
                // that load after reporting the selection and opening BrowserActivity with the URL
                // and its navigation hidden.
                if (!isOriginalPage) {
                    Analytics.sendInterstitialSelected(getContext(), getArguments(), url);
                    Intent intent = new Intent(getContext(), BrowserActivity.class);
                    intent.putExtra("extra_url", url);
                    intent.putExtra("extra_hide_navigation", true);
                    startActivity(intent);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The page can finish after the dialog is gone or before it has a window. In that
                // case isOriginalPage stays true and nothing is reported.
                final Dialog dialog = getDialog();
                if (dialog == null || dialog.getWindow() == null) {
                    return;
                }

                isOriginalPage = false;

                if (getArguments() != null) {
                    // The arguments can have been cleared
                    Analytics.sendInterstitialDisplayed(getContext(), getArguments());
                }

                // The window grows to match the parent only once the ad content has loaded.
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Load errors only show a snackbar; the dialog stays open.
                SnackBarHelper.showSnackBar(getString(R.string.toastmsg_request_failed));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // This request-based overload is called on newer API levels and the String
                // overload on older ones. Both end in shouldOverrideLoading, so behaviour is the
                // same.
                if (request == null || request.getUrl() == null) {
                    return false;
                }
                String url = request.getUrl().toString();
                return shouldOverrideLoading(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return shouldOverrideLoading(url);
            }
        });

        // Only down and up events are examined; every other action returns false so the WebView
        // still scrolls and handles taps. Example: down at x=500 and up at x=250 gives diff 250,
        // which is over 200, so the dialog closes and the event is consumed. Down at 500 and up at
        // 400 gives 100, so the event passes through. Vertical movement is ignored.
        webView.setOnTouchListener((View view, MotionEvent event) -> {
            boolean close = false;
            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    startSwipeX = event.getX();
                    endSwipeX = null;
                    break;
                case MotionEvent.ACTION_UP:
                    endSwipeX = event.getX();
                    break;
                default:
                    return false;
            }
            // endSwipeX is cleared on ACTION_DOWN, so only the end point of the current gesture
            // is compared.
            if (endSwipeX != null) {
                final float diff = startSwipeX - endSwipeX;
                if (diff > 200 || diff < -200) {
                    close = true;
                }
            }
            if (close) {
                // Both points are cleared so the next gesture starts without stale coordinates.
                startSwipeX = null;
                endSwipeX = null;
                getDialog().dismiss();
                return true;
            }
            return false;
        });
    }

    /**
     * Builds a full HTML document around the ad markup. It declares UTF-8, a device-width
     * viewport, border-box sizing and a zero-margin body so the ad fits edge to edge. The script
     * is inserted between the body tags unchanged.
     */
    private String wrap(String script) {
        String resizeScript = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">";
        String resizeCss = "<style>* {" +
                "-webkit-box-sizing: border-box; " +
                "-moz-box-sizing: border-box; " +
                "box-sizing: border-box; " +
                "} body { display: block; margin: 0; padding: 0; }</style>";
        String utf8 = "<meta charset=\"utf-8\"/><meta http-equiv=\"content-Type\" content=\"text/html; charset=UTF-8\">";
        String header = "<!DOCTYPE html><html><head>" + utf8 + resizeScript + resizeCss + "</head><body>";
        String footer = "</body></html>";
        return header + script + footer;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.dialog_interstitial, container, false);
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments there is nothing to load, so the dialog closes immediately and the
        // fields keep their defaults.
        if (getArguments() == null) {
            dismiss();
            return;
        }

        interstitialAdId = getArguments().getString(ARG_INTERSTITIAL_AD_ID);
        // The default of -1 separates a missing title id from any supplied value.
        titleId = getArguments().getInt(ARG_INTERSTITIAL_AD_TITLE_ID, -1);

        if (interstitialAdId == null) {
            logger.warn(TAG, "InterstitialModalDialog closed. Arg: ad_id not provided");
            dismiss();
        } else if (titleId == -1) {
            logger.warn(TAG, "InterstitialModalDialog closed. Arg: title_id not provided");
            dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The subscription is bound to the ModalDialog lifecycle scope through AutoDispose, so it
        // is disposed when the fragment leaves the resumed state. A new request starts on every
        // resume. Errors are only logged and leave the dialog open.
        adsManager.interstitialAd(titleId, interstitialAdId)
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(this::loadAd,
                e -> logger.error(TAG, "Failed to load ad", e),
                () -> {
                    // Completion with no URL in the WebView means no ad was loaded, so the empty
                    // dialog closes.
                    if (webView.getUrl() == null) {
                        dismiss();
                    }
                });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Both run before onResume requests the ad, so the WebView is configured before any
        // content reaches it.
        setupWebView();
        setupContent();
    }
}
