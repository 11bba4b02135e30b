/*
 * Hosts the start page: a swipe-to-refresh container whose content layout gets one view per layout
 * part, under a top bar and over a background image. onFinishInflate looks up the child views and
 * must run before init, which uses them. init stores the checksum and data, loads the downloaded
 * background and logo bitmaps, styles the top bar, and then builds one component per part. Parts
 * are numbered from 1, so each gets an "entry_N_" key prefix that is used both when it is created
 * and in onSaveInstanceState. A scroll listener fades the top bar in as the header scrolls away,
 * and invalidate, onDetach and destroy are passed on to every component in the shared entries
 * list.
 */
package se.synenia.media.reader.widget.startpage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.StartPageActivity;
import se.synenia.media.reader.drawable.CustomBitmapDrawable;
import se.synenia.media.reader.model.StartPageData;
import se.synenia.media.reader.model.StartPageLayout;
import se.synenia.media.reader.model.startpage.StartPagePart;
import se.synenia.media.reader.model.startpage.StartPageTopBar;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.titlemanager.TitleManagerImpl;
import se.synenia.media.reader.titlemanager.model.UserTitleSelection;
import se.synenia.media.reader.utils.BitmapUtils;
import se.synenia.media.reader.utils.ColorUtils;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.StorageUtils;

public class StartPageView extends FrameLayout implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeToRefresh = null;
    private LinearLayout contentLayout = null;
    private ViewGroup topBarLayout = null;
    private ImageView topBarLogoView = null;
    private ImageView backgroundImageView = null;
    private ImageView userTitlePickerButton = null;
    /**
     * When true, the top bar starts fully transparent and the content is laid out under it;
     * setupTopBar sets this from the top bar config.
     */
    private boolean backgroundRevealOnScroll = true;
    /**
     * Configured top bar color; the scroll listener reapplies it with an alpha taken from the
     * scroll ratio.
     */
    private int topBarBackgroundColor = 0;
    private UserTitleSelection userPreferredTitle = new UserTitleSelection.NotSelected();

    private StartPageData startPageData = null;
    /**
     * Names the StorageUtils start page directory that the downloaded media are read from; init
     * also compares it to decide whether to rebuild.
     */
    private String checksum = null;

    /**
     * Components in part order, where index i carries the prefix entry_(i+1)_. init appends to
     * this list without clearing it; clearEntries empties it.
     */
    private List<StartPageComponent> entries = new ArrayList<>();

    public StartPageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public StartPageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    /**
     * The component builds its view with the prefix for its 1-based number, and the view is
     * appended, so view order follows call order.
     */
    private View addComponentView(StartPageComponent component, Bundle savedInstanceState, int number) {
        String prefix = getEntryPrefix(number);
        View view = component.create(getContext(), contentLayout, this, savedInstanceState, prefix);
        contentLayout.addView(view);
        return view;
    }

    private void addOnScrollChangedListener(ScrollView scrollView) {
        ViewTreeObserver vto = scrollView.getViewTreeObserver();
        vto.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            private void updateTopBarTransparency() {
                // The bar only fades when the first entry is the latest-issue header; otherwise it
                // keeps the color setupTopBar gave it.
                if (entries.get(0) instanceof LatestIssueHeaderStartPageComponent) {
                    View header = null;
                    // Without reveal the ratio stays 1, so each scroll redraws the bar with its
                    // color at full alpha.
                    float scrollRatio = backgroundRevealOnScroll ? 0 : 1;
                    if (backgroundRevealOnScroll) {
                        View firstChild = contentLayout.getChildAt(0);
                        if (firstChild == null) {
                            return;
                        }
                        header = firstChild.findViewById(R.id.header_container);
                        if (header == null) {
                            return;
                        }
                        // The ratio is the scroll offset over the header height. For example,
                        // scrolling 150px past a 300px header gives 0.5 (half alpha), and anything
                        // past 300px clamps to 1 below.
                        scrollRatio = scrollView.getScrollY() / (float) header.getHeight();
                    }
                    if (scrollRatio < 0) {
                        scrollRatio = 0;
                    } else if (scrollRatio > 1) {
                        scrollRatio = 1;
                    }
                    topBarLayout.setBackgroundColor(ColorUtils.setAlpha(topBarBackgroundColor, scrollRatio));
                }
            }

            @Override
            public void onScrollChanged() {
                // entries.get(0) would throw on an empty list, so scrolls before init are ignored.
                if (entries.size() > 0) {
                    updateTopBarTransparency();
                }
            }
        });
    }

    private String getEntryPrefix(int number) {
        // For example, number 3 gives "entry_3_".
        return "entry_" + number + "_";
    }

    /**
     * Returns null when there is no data or no file name; otherwise it decodes from the checksum
     * directory with options from BitmapUtils sized for the GL maximum.
     */
    private Bitmap loadBitmap(String fileName) {
        if (startPageData == null || fileName == null) {
            return null;
        }
        String filePath = StorageUtils.getStartpageDir(checksum) + fileName;
        return BitmapFactory.decodeFile(filePath, BitmapUtils.createGLMaxSizedOptions(filePath));
    }

    /**
     * A null top bar leaves the current styling, and a hidden one is removed from layout.
     * Otherwise the picker button is tinted with the text color (white by default) and the
     * background falls back to the Preferences top bar color. With reveal, alpha is set to 0 and
     * the BELOW rule is dropped so the swipe layout starts at the top, behind the bar. This
     * requires RelativeLayout params on swipeToRefresh.
     */
    private void setupTopBar() {
        StartPageTopBar topBar = startPageData.getTopBar();
        if (topBar != null) {
            if (!topBar.isHidden()) {
                userTitlePickerButton.setColorFilter(topBar.parsedTextColor(Color.WHITE), PorterDuff.Mode.MULTIPLY);
                topBarBackgroundColor = topBar.parsedBackgroundColor(Preferences.getTopbarColor());
                backgroundRevealOnScroll = topBar.isBackgroundRevealOnScroll();
                if (backgroundRevealOnScroll) {
                    topBarBackgroundColor = ColorUtils.setAlpha(topBarBackgroundColor, 0);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) swipeToRefresh.getLayoutParams();
                    params.removeRule(RelativeLayout.BELOW);
                }
                topBarLayout.setBackgroundColor(topBarBackgroundColor);
            } else {
                topBarLayout.setVisibility(GONE);
            }
        }
    }

    /**
     * Only empties the list; the components' views are not removed and the components are not
     * destroyed.
     */
    public void clearEntries() {
        entries.clear();
    }

    /**
     * Removes all content views and drops both bitmaps, then ends every component through
     * onDetach.
     */
    public void destroy() {
        contentLayout.removeAllViews();
        backgroundImageView.setImageBitmap(null);
        topBarLogoView.setImageBitmap(null);

        onDetach();
    }

    public String getChecksum() {
        return checksum;
    }

    public List<StartPageComponent> getEntries() {
        return entries;
    }

    /**
     * Skips the rebuild when the checksum and the user's title choice are unchanged and content
     * already exists, so repeated calls keep the current components.
     */
    public void init(String checksum, StartPageData startPageData, Bundle savedInstanceState) {
        UserTitleSelection newUserPrefferedTitle = TitleManagerImpl.getInstance().getUserTitle();
        if (Objects.equals(this.checksum, checksum) && contentLayout.getChildCount() > 0 &&
                Objects.equals(this.userPreferredTitle, newUserPrefferedTitle)) {
            return;
        }
        this.userPreferredTitle = newUserPrefferedTitle;
        StartPageView.this.checksum = checksum;
        StartPageView.this.startPageData = startPageData;
        setDownloadedstartpageMedia();
        setupTopBar();
        // The background color sits behind the image and shows wherever the image is transparent
        // or missing.
        backgroundImageView.setBackgroundColor(StartPageView.this.startPageData.parsedBackgroundColor());
        StartPageLayout layout = StartPageView.this.startPageData.getLayout();

        contentLayout.removeAllViews();
        for (StartPagePart part : layout.getParts()) {
            StartPageComponent component = part.createComponent();
            entries.add(component);
            // Reading the size after the add gives a 1-based number, matching the counter in
            // onSaveInstanceState.
            View partView = addComponentView(component, savedInstanceState, entries.size());
            // The last part is found by reference, and its bottom padding is zeroed.
            if (part == layout.getParts().get(layout.getParts().size() - 1)) {
                partView.setPadding(partView.getPaddingLeft(), partView.getPaddingTop(), partView.getPaddingRight(), 0);
            }
        }
        addOnScrollChangedListener((ScrollView) findViewById(R.id.scrollView));

        // Post an initial progress event that belongs to no component.
        EventBus.getDefault().post(new ComponentProgressEvent(null));
    }

    /**
     * Only forwards to each component and does not call the framework's invalidate, so this view
     * itself is not redrawn by this call.
     */
    @Override
    public void invalidate() {
        for (StartPageComponent component : entries) {
            component.invalidate();
        }
    }

    /**
     * Releases the components' views and ends them; the components are not used again.
     */
    public void onDetach() {
        // Each component's view is destroyed before the component itself is ended.
        for (StartPageComponent component : entries) {
            component.onDestroyView();
            component.onDestroyEntry();
        }
    }

    /**
     * Binds the child views that init and the other methods use.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        userTitlePickerButton = findViewById(R.id.user_title_picker_button);
        swipeToRefresh = findViewById(R.id.swipe_to_refresh);
        contentLayout = findViewById(R.id.content_layout);

        swipeToRefresh.setOnRefreshListener(this);

        topBarLayout = findViewById(R.id.top_bar);
        // The empty listener consumes taps so they don't fall through to the content under a
        // transparent bar.
        topBarLayout.setOnClickListener(view -> { }); // Intercept click event to be sure top bar wont be clicked.
        topBarLogoView = findViewById(R.id.logotype);
        backgroundImageView = findViewById(R.id.background_image);

        // Does nothing at inflate time, because startPageData is only set by init.
        setDownloadedstartpageMedia();
    }

    @Override
    public void onRefresh() {
        // A pull forces a config fetch only when the view is hosted by StartPageActivity.
        if (getContext() instanceof StartPageActivity) {
            ((StartPageActivity) getContext()).fetchAppConfig(true);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        // Counts from 1, as init does, so each component saves under the same prefix it was
        // created with.
        int number = 1;
        for (StartPageComponent component : entries) {
            String prefix = getEntryPrefix(number);
            component.onSaveInstanceState(outState, prefix);
            number++;
        }
    }

    public void reloadThumbnailsIfNeeded() {
        for (StartPageComponent component : entries) {
            if (component instanceof CarouselStartPageComponent) {
                ((CarouselStartPageComponent)component).reloadThumbnailsIfNeeded();
            }
        }
    }

    /**
     * Public so the media can be reapplied after a download; it returns early until init has set
     * data.
     */
    public void setDownloadedstartpageMedia() {
        if (startPageData == null) {
            return;
        }
        Bitmap backgroundImage = loadBitmap(startPageData.getBackgroundImage());
        Drawable mainImageDrawable = CustomBitmapDrawable.create(backgroundImage);
        backgroundImageView.setImageDrawable(mainImageDrawable);

        // A missing top bar gives no image, matching the null check in setupTopBar.
        StartPageTopBar topBar = startPageData.getTopBar();
        // A missing top bar gives a null file name and so a null bitmap, matching the null check
        // in setupTopBar.
        Bitmap topBarImage = loadBitmap(topBar != null ? topBar.getImage() : null);
        Drawable topBarDrawable = CustomBitmapDrawable.create(topBarImage);
        topBarLogoView.setImageDrawable(topBarDrawable);
    }

    public void setSwipeToRefreshEnabled(boolean enabled) {
        // The null check lets callers use this before inflation has bound the view.
        if (swipeToRefresh != null) {
            swipeToRefresh.setEnabled(enabled);
        }
    }

    public void showRefresh() {
        swipeToRefresh.setRefreshing(true);
    }

    public void viewRefreshed() {
        if (swipeToRefresh != null) {
            swipeToRefresh.setRefreshing(false);
        }
    }

}
