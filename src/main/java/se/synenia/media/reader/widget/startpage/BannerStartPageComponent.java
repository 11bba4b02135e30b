/*
 * Shows one start page banner image and, on tap, performs the action of the target held in
 * BannerParams: open an issue, a link, the login flow or another app. create inflates a
 * placeholder layout and sets a placeholder drawable for the device type and orientation.
 * setupContent then adds the banner ImageView and setContent wires the tap action, sets visibility
 * and loads the image that matches the screen through Glide, removing the placeholder when it
 * arrives. Event bus messages rerun setContent or updateVisibility, and invalidate unregisters and
 * detaches the layout. context, startPageView, layout and bannerView are set in create, and the
 * content methods rely on them.
 */
package se.synenia.media.reader.widget.startpage;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Constraints;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

import se.synenia.media.reader.R;
import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.event.OrientationChangedEvent;
import se.synenia.media.reader.event.UserTokenUpdatedEvent;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.model.startpage.BannerImage;
import se.synenia.media.reader.model.startpage.banner.BannerParams;
import se.synenia.media.reader.model.startpage.banner.BannerTarget;
import se.synenia.media.reader.model.startpage.banner.BannerTargetApp;
import se.synenia.media.reader.model.startpage.banner.BannerTargetEmpty;
import se.synenia.media.reader.model.startpage.banner.BannerTargetGone;
import se.synenia.media.reader.model.startpage.banner.BannerTargetIssue;
import se.synenia.media.reader.model.startpage.banner.BannerTargetLink;
import se.synenia.media.reader.model.startpage.banner.BannerTargetLogin;
import se.synenia.media.reader.net.authorization.AuthorityFactory;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.media.reader.usermanager.UserManager;
import se.synenia.media.reader.utils.StorageUtils;
import se.synenia.media.reader.utils.analytics.Analytics;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import unnamed.DefaultLogger;
import unnamed.Logger;

/**
 * Registers on the event bus at construction, so it can receive events before create has run and
 * until invalidate unregisters it.
 */
public class BannerStartPageComponent extends StartPageProgressComponent {
    private static final String TAG = "BannerStartPageComponent";

    private ImageView bannerView = null;
    /**
     * The target applied by the last setContent; updateVisibility reads it, so it must be assigned
     * before that call.
     */
    private BannerTarget target = null;
    private BannerParams params;

    private Context context = null;
    private StartPageView startPageView = null;
    private View layout = null;
    private View.OnLayoutChangeListener viewChangeListener = null;
    /**
     * Becomes true once Glide delivers the banner; while it is false, an UpdateBannerImageEvent
     * retries the load.
     */
    private boolean imageIsSet = false;
    private UserManager userManager = new UserManager();
    private Logger logger = new DefaultLogger();

    public BannerStartPageComponent(BannerParams params) {
        this.params = params;

        registerOnEventBus();
    }

    /**
     * Returns the first image whose sizeClass equals the current screen config; if none matches,
     * it returns the last image with a null sizeClass, or null if there is none. Example: with
     * sizeClasses [null, "phone-portrait"], a phone in portrait gets the second image and a tablet
     * in landscape gets the first.
     */
    private BannerImage getBannerImage() {
        String needle = getScreenConfig(context);
        BannerImage lastBanner = null;
        for (BannerImage image : params.images) {
            String currentSizeClass = image.sizeClass;
            if (currentSizeClass == null) {
                lastBanner = image;
            }
            if (needle.equals(currentSizeClass)) {
                return image;
            }
        }

        return lastBanner;
    }

    /**
     * Chosen once in create by the isTablet flag and orientation; an orientation change does not
     * replace it.
     */
    private Drawable getPlaceHolder() {
        Resources resources = context.getResources();
        Drawable drawable;
        if (resources.getBoolean(R.bool.isTablet)) {
            drawable = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? resources.getDrawable(R.drawable.banner_component_tablet_landscape)
                    : resources.getDrawable(R.drawable.banner_component_tablet_portrait);
        } else {
            drawable = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? resources.getDrawable(R.drawable.banner_component_phone_landscape)
                    : resources.getDrawable(R.drawable.banner_component_phone_portrait);
        }

        return drawable;
    }

    /**
     * Any orientation other than portrait, including undefined, maps to the landscape string.
     */
    private String getScreenConfig(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        if (context.getResources().getBoolean(R.bool.isTablet)) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                return "tablet-portrait";
            } else {
                return "tablet-landscape";
            }
        }

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return "phone-portrait";
        }

        return "phone-landscape";
    }

    /**
     * Opens the installed app if it has a launch intent, otherwise its store page; returns false
     * only when no activity handles the store URI, after showing an error toast.
     */
    private boolean launchOrDownloadApp(String appId) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(appId);

        if (intent != null) {
            // We found the activity, open it
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } else {
            // We didn't find the activity, open google play instead.
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=" + appId));

            try {
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                logger.error(TAG, "Failed to open market " + appId, e);
                Toast.makeText(context, R.string.an_error_occurred, Toast.LENGTH_LONG).show();
                return false;
            }
        }
    }

    private void setContent() {
        // Event bus messages can arrive before create, when these are still null.
        if (context == null || startPageView == null) {
            return;
        }

        // The checksum names the start page directory that holds the banner image files.
        String startpageChecksum = startPageView.getChecksum();

        // This local shadows the field; BannerTargetGone and unknown types match no branch, so no
        // listener is set for them.
        final BannerTarget target = params.target;

        if (target instanceof BannerTargetIssue) {
            setContentIssue(target);
        } else if (target instanceof BannerTargetLink) {
            setContentLink(target);
        } else if (target instanceof BannerTargetLogin) {
            setContentLogin(target);
        } else if (target instanceof BannerTargetApp) {
            setContentApp(target);
        } else if (target instanceof BannerTargetEmpty) {
            setContentEmpty(target);
        }

        this.target = target;

        //Target determines visibility
        updateVisibility();

        // With no image for this screen config, invalidate removes the whole component and
        // unregisters it, so later events cannot bring it back.
        if (getBannerImage() == null) {
            invalidate();
            return;
        }

        String sourceImagePath = StorageUtils.getStartpageDir(startpageChecksum) + getBannerImage().source;
        Glide.with(context)
                .load(sourceImagePath)
                .listener(new RequestListener<Drawable>() {
                              // Returning false lets Glide handle the failure; the placeholder
                              // stays and imageIsSet stays false, so an UpdateBannerImageEvent can
                              // retry.
                              @Override
                              public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                  return false;
                              }

                              @Override
                              public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                             DataSource dataSource, boolean isFirstResource) {
                                  // Returning false still lets Glide put the drawable into
                                  // bannerView.
                                  hidePlaceholder();
                                  imageIsSet = true;
                                  return false;
                              }
                          }
                )
                .into(bannerView);

    }

    private void setContentApp(BannerTarget target) {
        BannerTargetApp appTarget = (BannerTargetApp) target;

        bannerView.setContentDescription("Download app");
        bannerView.setOnClickListener(view -> {

            // The app id is read when tapped, not when the listener is set; an empty id only shows
            // an error toast.
            String appId = appTarget.data.appId;
            if (appId == null || TextUtils.isEmpty(appId)) {
                Toast.makeText(context, R.string.an_error_occurred, Toast.LENGTH_LONG).show();
            } else {
                launchOrDownloadApp(appId);
            }

        });
    }

    /**
     * Clear current listener
     */
    private void setContentEmpty(BannerTarget target) {
        bannerView.setOnClickListener(null);
    }

    private void setContentIssue(BannerTarget target) {
        final BannerTargetIssue issueTarget = (BannerTargetIssue) target;

        bannerView.setContentDescription(Integer.toString(issueTarget.getIssueIdentifier().getIssueId()));
        bannerView.setOnClickListener(view -> {

            IssueIdentifier newestIssue = issueTarget.getIssueIdentifier();
            // An id of zero or less asks for the newest cached issue of the title, resolved at tap
            // time.
            if (newestIssue.getIssueId() <= 0) {

                List<Integer> titleIdList = new ArrayList<>();
                titleIdList.add(newestIssue.getTitleId());

                LocalDate[] dates =
                        IssueInfoCache.getSortedPublicationDateList(titleIdList);
                List<IssueInfo> issues = new ArrayList<>();
                // Walks the sorted dates from last to first, appending each date's issues, so
                // index 0 comes from the last date in the list; with no cached issues the original
                // identifier is opened unchanged.
                for (int i = dates.length - 1; i > -1; i--) {
                    IssueInfoCache.getIssuesByPublicationDate(titleIdList, dates[i], issues);
                }

                if (!issues.isEmpty()) {
                    newestIssue = issues.get(0).getIdentifier();
                }
            }

            String targetName;
            // A null target name becomes an empty string before it is slugified for analytics.
            if (issueTarget.getTargetName() != null) {
                targetName = issueTarget.getTargetName();
            } else {
                targetName = "";
            }

            // Opens the issue, marks it read in the cache and reports the open with the source
            // "banner".
            IssueDownloadService.forIssue(newestIssue).open();
            IssueInfoCache.getWriter(newestIssue).setRead(true).commit();
            Analytics.sendIssueOpen(context, newestIssue, Analytics.slugify(targetName), "banner");
        });
    }

    private void setContentLink(BannerTarget target) {
        final BannerTargetLink linkTarget = (BannerTargetLink) target;

        bannerView.setContentDescription("link");
        bannerView.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            // If no activity handles the URL, the exception is logged and an error toast is shown
            // instead of crashing.
            intent.setData(Uri.parse(linkTarget.data.url));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                logger.error(TAG, "Failed to open link " + linkTarget.data.url, e);
                Toast.makeText(context, R.string.an_error_occurred, Toast.LENGTH_LONG).show();
            }
        });

    }

    private void setContentLogin(BannerTarget target) {
        bannerView.setContentDescription("login");
        bannerView.setOnClickListener(view -> {
            // A login banner is normally hidden once logged in, but a tap before the
            // UserTokenUpdatedEvent arrives shows the already-logged-in toast.
            if (!userManager.isLoggedIn()) {
                AuthorityFactory.getAuthority().login();
            } else {
                Toast.makeText(startPageView.getContext(), context.getString(R.string.toast_already_logged_in), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Hidden for BannerTargetGone, or for BannerTargetLogin while the user is logged in; rerun on
     * each user token update.
     */
    private void updateVisibility() {
        if (target instanceof BannerTargetGone
                || (target instanceof BannerTargetLogin && userManager.isLoggedIn())) {
            layout.setVisibility(View.GONE);
        } else {
            layout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View create(Context context, ViewGroup container, StartPageView startPageView,
                       Bundle savedStates, String statesKey) {
        // These fields must be set before setupContent, which uses them through setContent.
        this.context = context;
        this.startPageView = startPageView;

        // With a null root the inflated view is returned unattached, and the caller adds it to the
        // page.
        layout = LayoutInflater.from(context)
                .inflate(R.layout.start_page_component_placeholder_view, null, true);

        ImageView placeHolderView = layout.findViewById(R.id.placeholder_imageview);
        Drawable placeHolder = getPlaceHolder();
        placeHolderView.setImageDrawable(placeHolder);

        setupContent();

        return layout;
    }

    @Override
    public boolean shouldAddToScrollView() {
        return true;
    }


    @Override
    public void setupContent() {

        // A new ImageView is created each time; index 0 places it before the placeholder in the
        // layout.
        bannerView = new ImageView(context);
        Constraints.LayoutParams layoutParams = new Constraints.LayoutParams(Constraints.LayoutParams.MATCH_PARENT,
                Constraints.LayoutParams.WRAP_CONTENT);
        bannerView.setLayoutParams(layoutParams);
        // With WRAP_CONTENT height, adjustViewBounds lets the view height follow the image aspect
        // ratio at full width.
        bannerView.setAdjustViewBounds(true);

        ((ViewGroup) layout).addView(bannerView, 0);
        setContent();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, String statesKey) {

    }


    @Override
    public void onDestroyView() {
        // Destroying the view tears down the whole component, including its event bus
        // registration.
        invalidate();

    }

    @Override
    public void onDestroyEntry() {
        // Releases the banner bitmap but keeps the views in place.
        bannerView.setImageBitmap(null);
    }

    @Override
    public void invalidate() {
        // Before create the layout is null and nothing happens, so the component then stays
        // registered.
        ViewGroup containerToClean = (ViewGroup) layout;
        if (containerToClean != null) {
            // No more messages
            unRegisterOnEventBus();
            containerToClean.removeAllViews();
            ViewGroup containerParent = (ViewGroup) containerToClean.getParent();
            if (containerParent != null) {
                containerParent.removeView(containerToClean);
            }
        }

    }

    /**
     * Eventbus messages
     */
    public void onEventMainThread(OrientationChangedEvent e) {
        // Reselects the image for the new screen config and rewires the tap action on the existing
        // bannerView.
        setContent();
    }

    public void onEventMainThread(UserTokenUpdatedEvent e) {
        updateVisibility();
    }

    public void onEventMainThread(UpdateBannerImageEvent e) {
        // Only retries while no banner has loaded, so a shown image is not reloaded.
        if (!imageIsSet) {
            setContent();
        }
    }

    @Override
    public void hidePlaceholder() {
        // After the first removal the lookup returns null, so repeated calls do nothing.
        ImageView placeHolder = layout.findViewById(R.id.placeholder_imageview);
        if (placeHolder != null) {
            placeHolder.setImageDrawable(null);
            placeHolder.removeOnLayoutChangeListener(viewChangeListener);
            ((ViewGroup) layout).removeView(placeHolder);
        }
    }
}
