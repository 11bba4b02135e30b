/*
 * Shows one issue as a start-page card with a thumbnail, a title, a description, an info line and
 * a read button that opens the issue. create inflates a placeholder view, and setupContent then
 * inflates the real card, sets up the download views and calls init, which binds the views and
 * posts doInitContent to the main thread. doInitContent picks the issue, starts a background
 * metadata fetch and a thumbnail fetch, and applies anything already cached. The callbacks
 * onIssueMeta and setThumbnail each add half of the progress. Once both have arrived, the
 * placeholder is removed and the component is marked finished. Event bus events either re-run the
 * load or refresh the download views and the placeholder.
 */
package se.synenia.media.reader.widget.startpage;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.LocalDate;

import se.synenia.media.reader.R;
import se.synenia.media.reader.database.IssueComponentDataSource;
import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.drawable.CustomBitmapDrawable;
import se.synenia.media.reader.event.IssueUpdatedEvent;
import se.synenia.media.reader.event.IssuesUpdatedEvent;
import se.synenia.media.reader.event.OrientationChangedEvent;
import se.synenia.media.reader.job.FetchIssueListsJob;
import se.synenia.media.reader.job.FetchIssueMetaJob;
import se.synenia.media.reader.model.Font;
import se.synenia.media.reader.model.FontWeight;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.model.IssueMetaData;
import se.synenia.media.reader.model.LatestIssueParams;
import se.synenia.media.reader.model.Teaser;
import se.synenia.media.reader.net.apiRequestHandle.ApiRequestHandler;
import se.synenia.media.reader.service.ThumbnailFetchService;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.DeviceUtils;
import se.synenia.media.reader.utils.analytics.Analytics;

/**
 * Receives thumbnail results as a ThumbnailFetchService.BitmapListener through onThumbnailFetched
 * and onThumbnailFetchFailed.
 */
public class LatestIssueItemStartPageComponent extends StartPageIssueComponent
        implements ThumbnailFetchService.BitmapListener {
    private static final String TAG = LatestIssueItemStartPageComponent.class.getSimpleName();
    /**
     * Supplies the title ids, a fixed issue id (-1 means pick an issue from the cache), the header
     * and subheader templates, the colours and the button text.
     */
    public final LatestIssueParams params;
    // Resources
    private Typeface regularFont, semiboldFont;
    private DownloadViewHelper downloadHelper;
    // Properties
    private boolean showDownloadButton;

    // Data sources
    private IssueComponentDataSource dataSource;
    // View
    private ViewGroup rootLayout;
    public ViewGroup layout;
    private Context context;
    /**
     * The issue currently shown; metadata and thumbnail callbacks for any other identifier are
     * dropped.
     */
    private IssueIdentifier issueIdentifier = null;
    private IssueMetaData issueMetaData = null;
    /**
     * The last thumbnail and its checksum are kept so doInitContent can reuse the bitmap when the
     * cached issue's thumbnail checksum still matches, instead of fetching again.
     */
    private Bitmap thumbnailBitmap = null;
    private String mThumbnailChecksum = "";
    private ImageView thumbnailImage;
    private TextView titleText;
    private TextView descriptionText;
    private TextView infoText;
    private TextView readButton;

    /**
     * Registers on the event bus already here, and init registers again later; registerOnEventBus
     * skips the call when already registered, so there is no double delivery.
     */
    public LatestIssueItemStartPageComponent(LatestIssueParams params) {
        this.params = params;

        this.showDownloadButton = params.showIssueDownloadButton;
        setDataSource(
                new IssueComponentDataSource(params.getTitles(), params.getIssueId()));
        registerOnEventBus();
    }

    /**
     * Picks the issue, decides whether metadata must be refetched, updates read styling and
     * download views, then fetches or reuses the thumbnail. recreateSubViews set to true forces a
     * metadata fetch.
     */
    private void doInitContent(boolean recreateSubViews) {
        try {
            List<Integer> titleIds = this.params.getTitles();
            // An empty title list in params means the data source's title ids are used instead.
            if (titleIds.isEmpty()) {
                titleIds = dataSource.getTitleIds();
            }

            boolean modifyIssueMeta = false;
            IssueInfo latestIssueInfo = null;
            if (this.params.getIssueId() != -1) {
                if (issueIdentifier == null) {
                    // With a fixed issue id the identifier is built only once, from the first
                    // title id; an empty title list makes get(0) throw, which the catch at the end
                    // logs.
                    int titleId = titleIds.get(0);
                    issueIdentifier = new IssueIdentifier(titleId, this.params.getIssueId());
                    modifyIssueMeta = true;
                }
                // May be null when the issue is not cached yet, which leads to loadIssueInfo
                // further down.
                latestIssueInfo = IssueInfoCache.get(issueIdentifier);
            } else {
                LocalDate[] dates = IssueInfoCache.getSortedPublicationDateList(titleIds);

                List<IssueInfo> issues = new ArrayList<>();
                // Walks the sorted date array from its last entry to its first, so the issues of
                // the last date come first in the list and the default getIssueToShow returns one
                // of them.
                for (int i = dates.length - 1; i >= 0; i--) {
                    IssueInfoCache.getIssuesByPublicationDate(titleIds, dates[i], issues);
                }

                if (issues.isEmpty()) {
                    // With nothing to show, the component is still marked finished and the
                    // placeholder removed, so the page does not wait on it.
                    setFinished(true);
                    hidePlaceholder();
                    return;
                }

                latestIssueInfo = getIssueToShow(issues);

                if (latestIssueInfo == null) {
                    setFinished(true);
                    hidePlaceholder();
                    return;
                } else if (recreateSubViews || issueMetaData == null || issueIdentifier == null
                        || !issueIdentifier.equals(latestIssueInfo.getIdentifier())) {
                    // Metadata is refetched when views are recreated, when none is loaded, or when
                    // the chosen issue changed, for example after a newer issue appears in the
                    // cache.
                    modifyIssueMeta = true;
                }
                issueIdentifier = latestIssueInfo.getIdentifier();
            }

            if (modifyIssueMeta)
                Dispatch.async.bg(new FetchMetaJob(issueIdentifier, false));
            if (issueMetaData != null)
                onIssueMeta(issueIdentifier, issueMetaData);

            if (latestIssueInfo != null) {
                if (descriptionText != null) {
                    // Unread issues get semibold text and read ones regular.
                    descriptionText.setTypeface(latestIssueInfo.isRead() ? regularFont : semiboldFont);
                }
                readButton.setTypeface(latestIssueInfo.isRead() ? regularFont : semiboldFont);
                setReadButtonText(latestIssueInfo.isRead());
                issueIdentifier = latestIssueInfo.getIdentifier();
                if (this.downloadHelper != null)
                    downloadHelper.updateViews(latestIssueInfo.getIdentifier());

            } else {
                Log.w(TAG, "No issueInfo for " + issueIdentifier + " fetching from remote");
                // onDone of this job is empty, so this call does not by itself re-run the load.
                loadIssueInfo(issueIdentifier);
            }

            if (latestIssueInfo != null &&
                    (thumbnailBitmap == null || !latestIssueInfo.getThumbnail().getChecksum().equals(mThumbnailChecksum))) {
                int thumbnailSize = getThumbnailSize(this.context);
                ThumbnailFetchService.fetchThumbnail(issueIdentifier,
                        thumbnailSize, latestIssueInfo.getThumbnail(), this);
            } else {
                // if lastthumbnail is still in memory, use it.
                setThumbnail(mThumbnailChecksum, thumbnailBitmap);
            }

        } catch (Exception e) {
            // Any failure in the steps above is only logged, and the rest of the load is skipped.
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Chooses one of four placeholder drawables from the isTablet resource flag and the current
     * orientation.
     */
    private Drawable getPlaceholder() {
        Resources resources = this.context.getResources();
        boolean isTablet = resources.getBoolean(R.bool.isTablet);
        boolean isLandscape =
                resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        int placeholderId;
        if (isTablet) {
            placeholderId = isLandscape ? R.drawable.latest_issue_item_component_tablet_landscape :
                    R.drawable.latest_issue_item_component_tablet_portrait;
        } else {
            placeholderId = isLandscape ? R.drawable.latest_issue_item_component_phone_landscape :
                    R.drawable.latest_issue_item_component_phone_portrait;
        }
        return resources.getDrawable(placeholderId);
    }

    private void initContent(boolean recreateSubViews) {
        // Posted to the main thread because doInitContent touches views; init passes true and
        // invalidate passes false.
        Dispatch.async.main(() -> doInitContent(recreateSubViews));

    }

    /**
     * Asks the API for the issue lists of the issue's title alone.
     */
    private void loadIssueInfo(IssueIdentifier issueIdentifier) {
        FetchIssueListsJob job =
                new FetchIssueListsJob(Collections.singletonList(issueIdentifier.getTitleId()), 10, null) {
                    @Override
                    public void onDone(List<Integer> fetchedTitleIds,
                                       List<Integer> deletedTitleIds,
                                       Map<List<Integer>, Exception> failedTitleIds) {

                    }
                };
        ApiRequestHandler.postRequest(job);
    }

    /**
     * Stores the metadata and fills the description, title and info texts, then counts the
     * metadata toward progress.
     */
    private void onIssueMeta(IssueIdentifier issueIdentifier, IssueMetaData metaData) {
        this.issueMetaData = metaData;

        String description = metaData.getIssueDescription();
        // Without an issue description, the text is built from teaser headlines instead.
        if (description == null) {
            int shownTeasers = 0;
            StringBuilder teaserString = new StringBuilder();
            // Bullets are used only when there is more than one teaser.
            boolean addBulletPoints = metaData.getTeasers().size() > 1;
            for (Teaser teaser : metaData.getTeasers()) {
                if (shownTeasers > 0) {
                    teaserString.append("\n");
                }
                // The newline is appended before this check, so at most three headlines are shown.
                // For example, four teasers A to D give "• A\n• B\n• C\n", with a trailing newline
                // before the break.
                if (shownTeasers++ >= 3) {
                    break;
                }
                if (addBulletPoints) {
                    teaserString.append("• ");
                }
                // The parsed HTML is appended into a StringBuilder and later turned into a String,
                // so only its plain characters remain.
                teaserString.append(Html.fromHtml(teaser.getHeadline()));
            }
            description = teaserString.toString();
        }

        descriptionText.setText(description);
        // Expands the header and subheader templates from the cached issue info and this metadata,
        // then hands each result to a callback.
        CustomStringBuilder stringBuilder
                = new SingleIssueStringBuilder(this.context, IssueInfoCache.get(issueIdentifier), issueMetaData)
                .createBuilder();
        stringBuilder.make(params.getHeader(), false, (String title) -> {
                    // An empty expanded header falls back to the publication date, formatted in
                    // the default locale as the full weekday, day, standalone month name and year.
                    if (title.isEmpty()) {
                        IssueInfo issueInfo = IssueInfoCache.get(issueIdentifier);
                        if (issueInfo != null) {
                            LocalDate publicationDate = issueInfo.getPublicationDate();
                            if (publicationDate != null) {
                                String pattern = "EEEE d LLLL yyyy";
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
                                String date = simpleDateFormat.format(publicationDate.toDate());
                                titleText.setText(date);
                            } else {
                                Log.e(TAG, "No publication date for issue: " + issueIdentifier);
                            }
                        } else {
                            Log.e(TAG, "No issue info for: " + issueIdentifier);
                        }
                    } else {
                        titleText.setText(title);
                    }
                });

        stringBuilder.make(params.getSubheader(), false, (String text) -> {
            infoText.setText(text);
        });

        // Metadata alone gives 0.5, so the placeholder stays until the thumbnail also arrives.
        updateProgress();
    }

    private void updateProgress() {
        // Adds 0.5 for a held bitmap and 0.5 for metadata; only both together reach exactly 1.0
        // and finish the component.
        double progress = 0;
        if (this.thumbnailBitmap != null)
            progress += 0.5;
        if (this.issueMetaData != null)
            progress += 0.5;

        if (progress == 1) {
            setFinished(true);
            hidePlaceholder();
        }
    }

    @Override
    public View create(Context context, ViewGroup rootLayout, StartPageView startPageView, Bundle savedInstanceState,
                       String tag) {
        this.context = context;
        // The placeholder layout becomes the returned root, and setupContent later adds the real
        // card into it.
        this.rootLayout = (ConstraintLayout) LayoutInflater.from(context)
                .inflate(R.layout.start_page_component_placeholder_view, null, false);
        ImageView placeholder = this.rootLayout.findViewById(R.id.placeholder_imageview);
        placeholder.setImageDrawable(getPlaceholder());

        setupContent();
        return this.rootLayout;
    }

    @Override
    public View getContentView() {
        return layout;
    }

    /**
     * Provides access to the (non-gui) data source.
     */
    @Override
    public IssueComponentDataSource getDataSource() {
        return dataSource;
    }

    /**
     * To override and provide other issues to show than the one which is the latest one by default.
     */
    public IssueInfo getIssueToShow(List<IssueInfo> issueInfoList) {
        // By default returns the first entry, which the date loop in doInitContent has filled
        // starting from the last sorted date.
        return issueInfoList.get(0);
    }

    public int getThumbnailSize(Context context) {
        // The pixel width requested from the thumbnail service.
        return context.getResources().getDimensionPixelSize(R.dimen.latest_issue_item_image_width);
    }

    /**
     * Hide the placeholder layout.
     */
    @Override
    public void hidePlaceholder() {
        // rootLayout is null until create has run, so this method does nothing before that.
        if (rootLayout != null) {
            ImageView placeholder = rootLayout.findViewById(R.id.placeholder_imageview);
            if (placeholder != null) {
                // Clears the drawable before detaching the view so it no longer holds the image.
                placeholder.setImageDrawable(null);
                ((ViewGroup) placeholder.getParent()).removeView(placeholder);
            }
        }
    }

    public void init(Context context, ViewGroup layout) {
        this.context = context;
        this.layout = layout;
        // A tap opens the issue and marks it read when the download service invokes its callback.
        // It also sends an analytics event with the slugified header and switches the styling to
        // read at once.
        this.layout.setOnClickListener(view -> {
            if (issueIdentifier != null) {
                // A one-element array lets the lambda assign the header text used in the analytics
                // call below.
                String[] headerText = new String[1];
                SingleIssueStringBuilder singleIssueStringBuilder
                        = new SingleIssueStringBuilder(this.context, IssueInfoCache.get(issueIdentifier), issueMetaData);
                singleIssueStringBuilder.createBuilder()
                        .make(params.getHeader(), false, (String title) -> {
                            if (title.isEmpty()) {
                                headerText[0] = "";
                            } else {
                                headerText[0] = title;
                            }
                        });

                IssueDownloadService.forIssue(issueIdentifier)
                        .with((identifier, issue, chapterId, totalChaptersToLoad, availableChaptersCount) -> {
                            // Marks the issue read in the cache through a writer, which takes
                            // effect on commit.
                            IssueInfoCache.getWriter(issueIdentifier).setRead(true).commit();
                        }).open();
                Analytics.sendIssueOpen(this.context, issueIdentifier,
                        Analytics.slugify(headerText[0]), "issue-header");

                descriptionText.setTypeface(regularFont);
                readButton.setTypeface(regularFont);
                setReadButtonText(true);
            }
        });

        regularFont = Font.LATO.getTypeface(context, FontWeight.REGULAR);
        semiboldFont = Font.LATO.getTypeface(context, FontWeight.SEMIBOLD);
        thumbnailImage = this.layout.findViewById(R.id.thumbnail_image);
        titleText = this.layout.findViewById(R.id.title_text);
        descriptionText = this.layout.findViewById(R.id.description_text);
        infoText = this.layout.findViewById(R.id.info_text);
        readButton = this.layout.findViewById(R.id.read_button);

        titleText.setTypeface(regularFont);
        infoText.setTypeface(regularFont);

        titleText.setTextColor(params.parsedSecondaryTextColor());
        descriptionText.setTextColor(params.parsedPrimaryTextColor());
        infoText.setTextColor(params.parsedSecondaryTextColor());
        this.layout.setBackgroundColor(params.parsedBackgroundColor());

        this.readButton.setBackgroundColor(params.parsedButtonBackgroundColor());
        this.readButton.setTextColor(params.parsedButtonTextColor());

        String readButtonText = this.params.getButtonText();
        if (readButtonText == null || readButtonText.isEmpty()) {
            readButton.setText(R.string.latest_issue_header_read_text);
        } else {
            readButton.setText(readButtonText);
        }

        // The info line is hidden on small screens.
        this.infoText.setVisibility(DeviceUtils.deviceHasSmallScreen(context) ? View.GONE : View.VISIBLE);

        // Registers again here, which also restores delivery after onDestroyEntry has
        // unregistered.
        registerOnEventBus();
        initContent(true);
    }

    @Override
    public void invalidate() {
        // Passes false, so cached metadata is reused unless the chosen issue changed.
        initContent(false);
    }

    @Override
    public void onDestroyEntry() {
        // Unregisters both the data source and this component, then clears the image and the
        // bitmap reference so the next load fetches the thumbnail again.
        dataSource.unregisterOnEventBus();
        unRegisterOnEventBus();
        thumbnailImage.setImageBitmap(null);
        if (this.thumbnailBitmap != null && !this.thumbnailBitmap.isRecycled()) {
            this.thumbnailBitmap = null;
        }
    }

    @Override
    public void onDestroyView() {
    }

    /**
     * EventBus subscriber.
     */
    public void onEventMainThread(IssueUpdatedEvent event) {
        // Refreshes the download state only for the issue currently shown.
        if (event.mIssueIdentifier.equals(this.issueIdentifier) && this.downloadHelper != null) {
            this.downloadHelper.updateViews(this.issueIdentifier);
        }
    }

    /**
     * EventBus subscriber.
     */
    public void onEventMainThread(IssuesUpdatedEvent event) {
        // Reacts only to updates from this component's own data source, and reloads with a forced
        // metadata fetch.
        if (event.dataSource == dataSource) {
            Dispatch.async.main(() -> doInitContent(true));
        }
    }

    /**
     * EventBus subscriber. Refreshes the placeholder for the new orientation.
     */
    public void onEventMainThread(OrientationChangedEvent event) {
        // Orientation events can arrive before create has set rootLayout.
        if (rootLayout == null) {
            return;
        }
        ImageView placeholder = rootLayout.findViewById(R.id.placeholder_imageview);
        if (placeholder != null) {
            placeholder.setImageDrawable(getPlaceholder());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, String tag) {
    }

    @Override
    public void onThumbnailFetchFailed(IssueIdentifier issueIdentifier) {
        Log.e(TAG, "Failed fetching thumbnail: " + issueIdentifier);
    }

    /**
     * Set a thumbnail when fetched.
     */
    @Override
    public void onThumbnailFetched(IssueIdentifier issueIdentifier, String checksum, Bitmap bitmap) {
        // Drops results for other issues, such as a late thumbnail for the previously shown issue
        // after the selection changed.
        if (this.issueIdentifier != null && this.issueIdentifier.equals(issueIdentifier)) {
            setThumbnail(checksum, bitmap);
        } else {
            Log.e(TAG, "Received thumbnail for issue " + issueIdentifier
                    + ", was expecting " + this.issueIdentifier);
        }
    }

    @Override
    public void registerOnEventBus() {
        // Registration failures are swallowed, so the component then just receives no events.
        try {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void setDataSource(IssueComponentDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setReadButtonText(final boolean read) {
        // Posted to the main thread so it can be called from any thread.
        Dispatch.async.main(() -> readButton.setText(read ?
                R.string.latest_issue_item_read_again : R.string.latest_issue_item_read));
    }

    public void setThumbnail(String checksum, Bitmap bitmap) {
        // A recycled bitmap is treated as missing.
        if (bitmap != null && bitmap.isRecycled())
            bitmap = null;

        // The checksum and bitmap are stored before the early return below, so state follows the
        // latest call even when the view is not redrawn.
        this.mThumbnailChecksum = checksum;
        this.thumbnailBitmap = bitmap;

        Drawable imageDrawable = thumbnailImage.getDrawable();
        if (imageDrawable instanceof BitmapDrawable) {
            Bitmap drawableBitmap = ((BitmapDrawable) imageDrawable).getBitmap();
            // When the same bitmap is already displayed, the method returns without redrawing and
            // without calling updateProgress.
            if (drawableBitmap != null && drawableBitmap.equals(bitmap))
                return;
        }

        thumbnailImage.setImageDrawable(CustomBitmapDrawable.create(bitmap));
        // A null bitmap still counts as missing, so progress stays below 1.
        updateProgress();
    }

    @Override
    public void setupContent() {
        // Inflated with rootLayout supplying the layout params but not attached, then added at
        // index 0, ahead of the placeholder in drawing order, until hidePlaceholder removes the
        // placeholder.
        ConstraintLayout linearLayout = (ConstraintLayout) LayoutInflater.from(this.context)
        .inflate(R.layout.start_page_component_latest_issue_item, rootLayout, false);

        // Creates downloadHelper before init, so the load that init posts can update the download
        // views.
        setupDownloadComponents(linearLayout);
        init(this.context, linearLayout);
        this.rootLayout.addView(linearLayout, 0);
    }


    /**
     * Layout download components.
     *
     * @param linearLayout The root layout containing the download-components
     */
    public void setupDownloadComponents(View linearLayout) {
        View iconView = linearLayout.findViewById(R.id.download_issue_button);
        View removeView = linearLayout.findViewById(R.id.issue_remove_download);
        View progressView = linearLayout.findViewById(R.id.download_progress_bar);
        View backgroundView = linearLayout.findViewById(R.id.corner_download_background);

        // The helper gets showDownloadButton from params, taken in the constructor.
        downloadHelper = new DownloadViewHelper(iconView, removeView, progressView, backgroundView,
                showDownloadButton);
    }

    @Override
    public boolean shouldAddToScrollView() {
        return true;
    }

    /**
     * Delivers fetched metadata back into the component, and ignores failures, which leaves
     * progress at most half.
     */
    public class FetchMetaJob extends FetchIssueMetaJob {
        public FetchMetaJob(IssueIdentifier issueIdentifier, boolean force) {
            super(issueIdentifier, force);
        }

        @Override
        public void onFailed(IssueIdentifier issueIdentifier, Throwable throwable) {
        }

        @Override
        public void onFetched(IssueIdentifier issueIdentifier, IssueMetaData issueMetaData,
                              boolean deleted) {
            // Applied only if the fetched issue is still the one shown.
            if (LatestIssueItemStartPageComponent.this.issueIdentifier != null && LatestIssueItemStartPageComponent.this.issueIdentifier.equals(issueIdentifier)) {
                onIssueMeta(issueIdentifier, issueMetaData);
            }
        }
    }
}
