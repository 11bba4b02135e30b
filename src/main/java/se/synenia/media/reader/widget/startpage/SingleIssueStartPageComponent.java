/*
 * Shows one issue on the start page and keeps it current. create inflates a placeholder layout and
 * picks an image for the device and orientation, then setupContent inflates the real content view,
 * colours it from params, wires the click handler and calls updateIssue. updateIssue reads the
 * data source's current issue, shows a cached thumbnail or asks ThumbnailFetchService for one, and
 * loads metadata to fill the body, header and subheader text. The thumbnail callback marks the
 * component finished and removes the placeholder. Event bus handlers refresh the download views,
 * the placeholder image or the whole issue, and onDestroyEntry unregisters and drops the bitmap.
 * Code that touches view needs setupContent to have run first, because view stays null until then.
 */
package se.synenia.media.reader.widget.startpage;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.joda.time.LocalDate;

import se.synenia.media.reader.R;
import se.synenia.media.reader.database.IssueComponentDataSource;
import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.drawable.CustomBitmapDrawable;
import se.synenia.media.reader.event.IssueUpdatedEvent;
import se.synenia.media.reader.event.IssuesUpdatedEvent;
import se.synenia.media.reader.event.OrientationChangedEvent;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.model.IssueMetaData;
import se.synenia.media.reader.model.Teaser;
import se.synenia.media.reader.service.ThumbnailFetchService;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.analytics.Analytics;

public class SingleIssueStartPageComponent extends StartPageIssueComponent
        implements StartPageComponentWithHeader, ThumbnailFetchService.BitmapListener {
    private static final String TAG = SingleIssueStartPageComponent.class.getSimpleName();

    /**
     * Null until create runs, and setupContent does nothing while it is null.
     */
    private Context context = null;
    private SingleIssueStartPageComponentParams params;
    private View layout = null;
    private View view = null;
    private Bitmap thumbnailBitmap = null;
    private String thumbnailChecksum = "";
    private View.OnLayoutChangeListener viewChangeListener = null;

    /**
     * Set by updateIssue from the data source's current issue, and read later by the click handler
     * and the event handlers, so it is null until a current issue has been seen.
     */
    private IssueIdentifier issueIdentifier;
    private IssueComponentDataSource dataSource;
    private DownloadViewHelper downloadHelper;
    private boolean showDownloadButton;

    /**
     * Registers on the event bus at once, so bus events can arrive before create; setupContent
     * registers again, and the isRegistered check makes that a no-op.
     */
    public SingleIssueStartPageComponent(SingleIssueStartPageComponentParams params) {
        super();
        this.params = params;
        showDownloadButton = params.showIssueDownloadButton;
        dataSource = new IssueComponentDataSource(params.titles, params.issueId);
        registerOnEventBus();
    }

    private Drawable getPlaceholder() {
        Resources res = context.getResources();
        boolean isTablet = res.getBoolean(R.bool.isTablet);
        boolean isLandscape = (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        // Place placeholders in a matrix to cover all combinations:
        int drawableId = (isTablet ? 1 : 0) + (isLandscape ? 2 : 0);
        switch (drawableId) {
            case 1: return res.getDrawable(R.drawable.single_issue_component_tablet_portrait);
            case 2: return res.getDrawable(R.drawable.single_issue_component_phone_landscape);
            case 3: return res.getDrawable(R.drawable.single_issue_component_tablet_landscape);
            default: return res.getDrawable(R.drawable.single_issue_component_phone_portrait);
        }
    }

    /**
     * Expects the content view from setupContent, because it looks up the four download views
     * inside parentView and hands them to a new DownloadViewHelper that replaces any earlier one.
     */
    private void setupDownloadComponents(@NonNull View parentView) {
        View downloadButtonView = parentView.findViewById(R.id.download_issue_button);
        View removeDownloadView = parentView.findViewById(R.id.issue_remove_download);
        View progressBar = parentView.findViewById(R.id.download_progress_bar);
        View backgroundView = parentView.findViewById(R.id.corner_download_background);

        downloadHelper = new DownloadViewHelper(downloadButtonView, removeDownloadView, progressBar,
                backgroundView, showDownloadButton);
    }

    /**
     * Does nothing while the data source has no current issue. Otherwise it records the identifier
     * here, then does the thumbnail and download view work inside Dispatch.async.main and starts
     * the metadata load separately.
     */
    private void updateIssue() {
        if (dataSource.getCurrentIssue() == null) {
            return;
        }

        IssueInfo issueInfo = dataSource.getCurrentIssue();
        issueIdentifier = issueInfo.getIdentifier();

        Dispatch.async.main(() -> {
            // The stored bitmap is reused only when its checksum equals the new thumbnail's
            // checksum, which avoids a fetch when the same issue is shown again; otherwise the
            // result comes back through onThumbnailFetched.
            if (thumbnailBitmap != null && issueInfo.getThumbnail().getChecksum().equals(thumbnailChecksum)) {
                setThumbnail(thumbnailChecksum, thumbnailBitmap);
            } else {
                ThumbnailFetchService.fetchThumbnail(issueIdentifier, issueInfo.getThumbnail(), this);
            }
            downloadHelper.updateViews(issueIdentifier);
        });

        updateMetaData(issueInfo);
    }

    /**
     * Fills the body text with the issue description, or builds it from teaser headlines when
     * there is no description, then resolves the header and subheader templates through
     * SingleIssueStringBuilder.
     */
    private void updateMetaData(IssueInfo issueInfo) {
        dataSource.loadMetadata(issueInfo, (issueIdentifier, metaData) -> Dispatch.async.main(() -> {
            final String description = metaData.getIssueDescription();
            final String bodyText;

            if (description == null) {
                // Bullets are added only when there is more than one teaser, so a single headline
                // is shown plain.
                final boolean useBullets = metaData.getTeasers().size() > 1;

                StringBuilder bodyBuilder = new StringBuilder();
                for (int i = 0; i < metaData.getTeasers().size(); i++) {
                    Teaser teaser = metaData.getTeasers().get(i);
                    // The separator is appended before the index check, so with four teasers A to
                    // D the body becomes "• A\n• B\n• C\n": three headlines and a trailing
                    // newline.
                    if (i > 0) bodyBuilder.append("\n");
                    if (i >= 3) break;

                    if (useBullets) bodyBuilder.append("• ");

                    // Html.fromHtml turns headline markup into styled text, and append keeps only
                    // its characters, so tags do not show in the body.
                    bodyBuilder.append(Html.fromHtml(teaser.getHeadline()));
                }
                bodyText = bodyBuilder.toString();
            } else {
                bodyText = description;
            }

            ((TextView)view.findViewById(R.id.body_text_view)).setText(bodyText);

            CustomStringBuilder stringBuilder = new SingleIssueStringBuilder(context, issueInfo, metaData)
                    .createBuilder();
            stringBuilder.make(params.header, false, (text) -> {
                // An empty header result falls back to the publication date, formatted as the
                // weekday name, day, month name and four-digit year in the default locale; with no
                // date it only logs and leaves the header as setupContent cleared it.
                if (text.isEmpty()) {
                    LocalDate publishDate = issueInfo.getPublicationDate();
                    if (publishDate == null) {
                        Log.e(TAG, "No publication date for issue: " + issueIdentifier);
                        return;
                    }

                    String dateString = new SimpleDateFormat("EEEE d LLLL yyyy", Locale.getDefault()).format(publishDate.toDate());
                    ((TextView)view.findViewById(R.id.header_text_view)).setText(dateString);

                } else {
                    ((TextView)view.findViewById(R.id.header_text_view)).setText(text);
                }
            });
            stringBuilder.make(params.subHeader, false, (text) -> ((TextView)view.findViewById(R.id.subheader_text_view)).setText(text));
        }));
    }

    /**
     * Stores the context that setupContent and getPlaceholder need, shows the placeholder image
     * first and then builds the content inside the same layout.
     */
    @Override
    public View create(Context context,
                       ViewGroup parent,
                       StartPageView startPageView,
                       Bundle savedInstanceState,
                       String contentPath) {
        this.context = context;

        layout = LayoutInflater.from(context).inflate(R.layout.start_page_component_placeholder_view, null, false);
        ImageView placeholderView = layout.findViewById(R.id.placeholder_imageview);
        placeholderView.setImageDrawable(getPlaceholder());

        setupContent();
        return layout;
    }

    @Override
    public View getContentView() {
        return layout;
    }

    @Override
    public void invalidate() {
    }

    /**
     * Only unregisters and drops the bitmap reference; the views stay attached to layout.
     */
    @Override
    public void onDestroyEntry() {
        dataSource.unregisterOnEventBus();
        unRegisterOnEventBus();

        thumbnailBitmap = null;
    }

    @Override
    public void onDestroyView() {
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState, @NonNull String contentPath) {
    }

    @Override
    public void onThumbnailFetchFailed(IssueIdentifier issueIdentifier) {
        Log.e(TAG, "Failed fetching thumbnail: " + issueIdentifier);
    }

    @Override
    public void onThumbnailFetched(IssueIdentifier issueIdentifier, String checksum, Bitmap bitmap) {
        if (this.issueIdentifier == null) {
            // Issue identifier not set yet, use the identifier of the data source's current issue instead
            issueIdentifier = dataSource.getCurrentIssue().getIdentifier();
        }

        // A bitmap for a different identifier, such as one from an earlier fetch that finishes
        // after the current issue changed, is logged and not shown.
        if (this.issueIdentifier.equals(issueIdentifier)) {
            setThumbnail(checksum, bitmap);
        } else {
            Log.e(TAG, "Received thumbnail for issue " + issueIdentifier + ", was expecting " + this.issueIdentifier);
        }

        // Runs whether or not the bitmap matched, so the placeholder is removed after the first
        // fetch result.
        setFinished(true);
        hidePlaceholder();
    }

    /**
     * The isRegistered check keeps repeated calls from the constructor and setupContent from
     * registering twice; if registration throws, the component gets no bus events.
     */
    @Override
    public void registerOnEventBus() {
        try {
            if ( !EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } catch (Exception e) {
            // Registration failures are ignored
        }
    }

    @Override
    public boolean shouldAddToScrollView() {
        return true;
    }

    @Override
    public void setDataSource(IssueComponentDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void setHeaderText(String headerText) {
        ((TextView)view.findViewById(R.id.header_text_view)).setText(headerText);
    }

    /**
     * Synchronized, and it stores the checksum and bitmap so that updateIssue can reuse them. A
     * recycled bitmap is treated as null because it can no longer be drawn.
     */
    public synchronized void setThumbnail(String checksum, Bitmap bitmap) {
        if (bitmap != null && bitmap.isRecycled()) {
            bitmap = null;
        }

        thumbnailChecksum = checksum;
        thumbnailBitmap = bitmap;

        // Only replace the drawable if it doesn't already show this bitmap
        Drawable d = ((ImageView) view.findViewById(R.id.thumbnail_image)).getDrawable();
        boolean needUpdate = true;
        if (d instanceof BitmapDrawable) {
            Bitmap oldOne = ((BitmapDrawable)d).getBitmap();
            // Compares by identity, so only the very same Bitmap instance skips the update; an
            // equal copy is still set again.
            if (oldOne != null && oldOne == bitmap) {
                needUpdate = false;
            }
        }
        if (needUpdate) {
            ((ImageView) view.findViewById(R.id.thumbnail_image)).setImageDrawable(CustomBitmapDrawable.create(bitmap));
        }
    }

    /**
     * Returns early when called before create. Header and subheader are cleared here and filled
     * later by updateMetaData; the body text is left as inflated.
     */
    @Override
    public void setupContent() {
        if (context == null) return;
        ViewGroup parent = (ViewGroup) layout;
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.start_page_component_single_issue, parent, false);

        v.setBackground(new ColorDrawable(params.getParsedBackgroundColor()));

        TextView headerTextView = v.findViewById(R.id.header_text_view);
        headerTextView.setText("");
        headerTextView.setTextColor(params.getParsedTextColorHeader());

        TextView subheaderTextView = v.findViewById(R.id.subheader_text_view);
        subheaderTextView.setText("");
        subheaderTextView.setTextColor(params.getParsedTextColorSubheader());

        TextView bodyTextView = v.findViewById(R.id.body_text_view);
        bodyTextView.setTextColor(params.getParsedTextColorBody());

        // Reads issueIdentifier at click time, so the click opens whichever issue updateIssue last
        // recorded; the download callback marks that issue as read in IssueInfoCache.
        v.setOnClickListener(view -> {
            IssueDownloadService.forIssue(issueIdentifier)
                    .with((identifier, issue, availableDownloads, totalDownloads, status) ->
                        IssueInfoCache.getWriter(issueIdentifier).setRead(true).commit())
                    .open();

            Analytics.sendIssueOpen(context, issueIdentifier, params.header, "single-issue");
        });

        registerOnEventBus();
        // view must be set before updateIssue, because the metadata and thumbnail callbacks look
        // up their text and image views through it.
        view = v;

        // Inserting at index 0 puts the content before the placeholder in child order, so the
        // placeholder draws over it until hidePlaceholder removes it.
        parent.addView(v, 0);

        updateIssue();
        // Builds downloadHelper from the inflated view; onEventMainThread(IssueUpdatedEvent) skips
        // its update while the helper is null.
        setupDownloadComponents(v);
    }

    public void onEventMainThread(IssueUpdatedEvent event) {
        // Only events for the issue currently shown refresh the download views.
        if (downloadHelper != null && event.mIssueIdentifier.equals(issueIdentifier)) {
            downloadHelper.updateViews(issueIdentifier);
        }
    }

    /**
     * Refreshes the placeholder image for the new orientation.
     *
     * @param event the Event bus event
     */
    public void onEventMainThread(OrientationChangedEvent event) {
        ImageView placeholderImageView = layout.findViewById(R.id.placeholder_imageview);
        placeholderImageView.setImageDrawable(getPlaceholder());
    }

    public synchronized void onEventMainThread(IssuesUpdatedEvent event) {
        // Compares data sources by identity, so updates from other components' data sources are
        // ignored.
        if (event.dataSource == this.dataSource) {
            updateIssue();
        }
    }

    @Override
    public void hidePlaceholder() {
        // The placeholder is removed from layout, so a later call finds no view and does nothing.
        ImageView placeholder = layout.findViewById(R.id.placeholder_imageview);
        if (placeholder != null) {
            placeholder.setImageDrawable(null);
            placeholder.removeOnLayoutChangeListener(viewChangeListener);
            ((ViewGroup)layout).removeView(placeholder);
        }
    }


}
