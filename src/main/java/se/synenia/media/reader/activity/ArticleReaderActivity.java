/*
 * Shows an issue's pages in a swipeable pager and reads them aloud with text-to-speech. It also
 * manages a slide-in article list, a speed slider, and a second pager that overlays one article on
 * top of the main one. onCreate restores state, builds the ReaderPagerAdapter, wires every
 * control, and only then calls applyValues and populateArticleList, because both of those read the
 * adapter and the views. Playback state is kept in the play/pause buttons, the Reader, TtsService
 * and the article list's play buttons, and every toggle path updates all four. The current pager
 * position is stored in currentItem on pause and save, and restored through setState.
 */
package se.synenia.media.reader.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media.session.MediaButtonReceiver;
import androidx.viewpager.widget.ViewPager;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.articlereader.AnimateBetweenPagers;
import se.synenia.media.reader.activity.articlereader.ArticleListDragFlingListener;
import se.synenia.media.reader.activity.articlereader.OnArticlePageChangeListener;
import se.synenia.media.reader.adapter.ReaderPagerAdapter;
import se.synenia.media.reader.avg.AvgImageView;
import se.synenia.media.reader.database.TemplateInfoDataSource;
import se.synenia.media.reader.dialog.ReaderSettingsDialog;
import se.synenia.media.reader.event.AccessDeniedEvent;
import se.synenia.media.reader.event.MediaButtonEvent;
import se.synenia.media.reader.event.ReaderTextSettingsChangedEvent;
import se.synenia.media.reader.fragment.BaseFragment;
import se.synenia.media.reader.fragment.HtmlViewPageFragment;
import se.synenia.media.reader.fragment.ReaderPageFragment;
import se.synenia.media.reader.job.ShareArticleJob;
import se.synenia.media.reader.model.Article;
import se.synenia.media.reader.model.Font;
import se.synenia.media.reader.model.FontWeight;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.PageInfo;
import se.synenia.media.reader.model.ReaderSettingsValues;
import se.synenia.media.reader.model.ReadingMode;
import se.synenia.media.reader.model.Section;
import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.net.apiRequestHandle.ApiRequestHandler;
import se.synenia.media.reader.reader.Reader;
import se.synenia.media.reader.replica.ReplicaActivity;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.titlemanager.TitleManager;
import se.synenia.media.reader.titlemanager.TitleManagerImpl;
import se.synenia.media.reader.utils.AnimatedValue;
import se.synenia.media.reader.utils.ColorUtils;
import se.synenia.media.reader.utils.DragFlingDetector;
import se.synenia.media.reader.utils.ParametrizedRunnable;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.SnackBarHelper;
import se.synenia.media.reader.utils.analytics.Analytics;
import se.synenia.media.reader.widget.DotIndicator;
import se.synenia.media.reader.widget.ReaderArticleListItem;
import se.synenia.media.reader.widget.ReaderArticleListItemView;
import se.synenia.media.reader.widget.ReaderPager;
import se.synenia.tts.TtsService;

import autodispose2.AutoDispose;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Reading screen activity; it also receives key events as a View.OnKeyListener, though onKey
 * passes every key on.
 */
public class ArticleReaderActivity extends TemplateReadingModeActivity implements View.OnKeyListener {

    private static final String TAG = ArticleReaderActivity.class.getSimpleName();
    private TitleManager titleManager;

    private ViewGroup topbar = null;
    private ViewGroup navbar = null;
    private ViewGroup slidebar = null;

    private AvgImageView closeButton = null;
    private AvgImageView openArticleListButton = null;
    private AvgImageView fontButton = null;

    private ImageButton rewindButton = null;
    private ImageButton forwardButton = null;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;

    private AvgImageView turtle = null;
    private AvgImageView rabbit = null;

    private View articleListTouchView = null;
    private TextView ttsSpeedIndicator = null;
    private TextView sectionNameLabel = null;
    private SeekBar speedBar = null;

    private ArticleListAdapter articleListAdapter = null;

    private ReaderPagerAdapter adapter = null;

    private ReaderPager secondPager = null;
    private View articleListTouchGuard = null;
    private ListView articleList = null;
    private AvgImageView articleCloseButton = null;
    private ViewGroup articleListContainer = null;
    public DotIndicator dotIndicator = null;
    private View topBarBorder = null;

    private Reader reader = null;

    private AudioManager mAudioManager;
    private ComponentName mReceiverComponent;

    private boolean destroyed = false;

    /**
     * Title whose locale still has to be applied to TTS; -1 means nothing is pending, and
     * onTitleListFetched resets it to -1 once matched.
     */
    private int titleId = -1;
    /**
     * Article to open, from the intent or saved state; -1 when unknown, in which case onCreate
     * derives it from currentItem.
     */
    private int articleId = -1;
    /**
     * Pager position to show; -1 when unknown, and updateCurrentViewPagerItem clamps it to 0.
     */
    private int currentItem = -1;

    /**
     * Last settings passed to applyValues, kept so populateArticleList can style a newly built
     * list adapter.
     */
    private ReaderSettingsValues renderSettingsValue = null;

    private static final String STATE_TITLE_ID = "title_id";
    private static final String STATE_ISSUE_ID = "issue_id";
    private static final String STATE_ARTICLE_ID = "article_id";
    private static final String STATE_CURRENT_ITEM = "current_item";

    /**
     * Cross-fades between viewPager and secondPager; it is created in connectViews once both
     * pagers exist.
     */
    private AnimatedValue pagerAnimator;

    /**
     * Drives the article list's horizontal slide; only the final value is passed with justFinished
     * true, which is when the touch guard may be hidden.
     */
    private AnimatedValue articleListAnimator = new AnimatedValue() {

        @Override
        public void onEnd(float val) {
            setArticleListTranslation(val, true);
        }

        @Override
        public void onValueUpdated(float val) {
            setArticleListTranslation(val, false);
        }
    };

    /**
     * Starts the reader for an issue with request code 1, so the caller's onActivityResult gets
     * the articleId extra that onBackPressed sets; the page number is stored under the article id
     * key and resolved to a pager position in onCreate.
     */
    public static void startActivity(final BaseFragmentActivity activity, final IssueIdentifier context,
                                     final Issue issue, int articlePageNumber) {

        Bundle arguments = new Bundle();
        ReadingModeActivity.IssueContainer.putExtras(arguments, context, issue.getIdentifier());
        arguments.putInt(STATE_ARTICLE_ID, articlePageNumber);

        Intent intent = new Intent(activity, ArticleReaderActivity.class);
        // replaceExtras drops any extras already on the intent, so only the issue container and
        // the article key are passed.
        intent.replaceExtras(arguments);

        activity.startActivityForResult(intent, 1);
    }

    /**
     * Colours the bars, buttons, slider and list from the display mode, and stores the values for
     * later list adapters. It calls isShowingHtmlPage, so adapter and the views from connectViews
     * must already exist.
     */
    private void applyValues(ReaderSettingsValues renderSettingsValue) {
        this.renderSettingsValue = renderSettingsValue;
        // Dividers use the foreground colour at alpha 0.2, so they stay faint in both light and
        // dark display modes.
        findViewById(R.id.bottom_bar_divider).setBackgroundColor(ColorUtils.setAlpha(renderSettingsValue.getDisplayMode().getForegroundColor(), 0.2f));
        findViewById(R.id.slider_bar_divider).setBackgroundColor(ColorUtils.setAlpha(renderSettingsValue.getDisplayMode().getForegroundColor(), 0.2f));
        topbar.setBackgroundColor(renderSettingsValue.getDisplayMode().getBarBackgroundColor());
        navbar.setBackgroundColor(renderSettingsValue.getDisplayMode().getBarBackgroundColor());
        slidebar.setBackgroundColor(renderSettingsValue.getDisplayMode().getBackgroundColor());

        closeButton.setColor(renderSettingsValue.getDisplayMode().getForegroundColor());
        openArticleListButton.setColor(renderSettingsValue.getDisplayMode().getForegroundColor());
        fontButton.setColor(renderSettingsValue.getDisplayMode().getForegroundColor());

        playButton.setColorFilter(renderSettingsValue.getDisplayMode().getForegroundColor());
        pauseButton.setColorFilter(renderSettingsValue.getDisplayMode().getForegroundColor());

        forwardButton.setColorFilter(renderSettingsValue.getDisplayMode().getForegroundColor());
        rewindButton.setColorFilter(renderSettingsValue.getDisplayMode().getForegroundColor());

        ttsSpeedIndicator.setTextColor(renderSettingsValue.getDisplayMode().getForegroundColor());
        sectionNameLabel.setTextColor(renderSettingsValue.getDisplayMode().getForegroundColor());

        dotIndicator.setDefaultColor(renderSettingsValue.getDisplayMode().getForegroundColor());
        topBarBorder.setBackgroundColor(ColorUtils.setAlpha(renderSettingsValue.getDisplayMode().getForegroundColor(), 0.2f));

        // MULTIPLY tints the slider drawables with the foreground colour instead of replacing
        // their pixels.
        speedBar.getProgressDrawable().setColorFilter(renderSettingsValue.getDisplayMode().getForegroundColor(), PorterDuff.Mode.MULTIPLY);
        speedBar.getThumb().setColorFilter(renderSettingsValue.getDisplayMode().getForegroundColor(), PorterDuff.Mode.MULTIPLY);

        turtle.setColor(renderSettingsValue.getDisplayMode().getForegroundColor());
        rabbit.setColor(renderSettingsValue.getDisplayMode().getForegroundColor());

        if (articleListAdapter != null) {
            articleListAdapter.setRenderSettingsValues(renderSettingsValue);
            articleListAdapter.notifyDataSetChanged();
        }

        // The TTS bar shows only when TTS is enabled and the current page is not an HTML page;
        // hiding it also pauses reading, through setNavbarVisible.
        setNavbarVisible(renderSettingsValue.isTtsEnabled() && !isShowingHtmlPage());

        // The list heading and container take their colours from settings read fresh here, not
        // from the argument.
        resetArticleListColors();
    }

    /**
     * Looks up every view this activity uses; it must run before applyValues, populateArticleList
     * or any listener setup, since all of them dereference these fields.
     */
    private void connectViews() {
        topbar = this.findViewById(R.id.top_bar);
        navbar = this.findViewById(R.id.navigation_bar);
        slidebar = this.findViewById(R.id.slider_bar);

        articleListTouchGuard = this.findViewById(R.id.article_list_touch_guard);
        articleList = this.findViewById(R.id.article_list);
        articleListContainer = this.findViewById(R.id.article_list_container);
        articleListTouchView = this.findViewById(R.id.article_list_touch_view);

        viewPager = findViewById(R.id.view_pager);
        secondPager = this.findViewById(R.id.secondary_view_pager);

        // Built here because it needs both pager instances; any show or hide of the single article
        // before this point would fail.
        pagerAnimator = new AnimateBetweenPagers(viewPager, secondPager);

        closeButton = findViewById(R.id.close_button);
        openArticleListButton = this.findViewById(R.id.article_list_open_button);
        fontButton = this.findViewById(R.id.font_settings);

        playButton = this.findViewById(R.id.play_button);
        pauseButton = this.findViewById(R.id.pause_button);
        rewindButton = this.findViewById(R.id.rewind_button);
        forwardButton = this.findViewById(R.id.forward_button);
        ttsSpeedIndicator = this.findViewById(R.id.tts_speed_indicator);
        speedBar = this.findViewById(R.id.speed_bar);
        turtle = this.findViewById(R.id.rate_image_minimum);
        rabbit = this.findViewById(R.id.rate_image_maximum);

        sectionNameLabel = this.findViewById(R.id.section_name_label);
        dotIndicator = this.findViewById(R.id.dot_indicator);
        topBarBorder = this.findViewById(R.id.top_bar_divider);

        articleCloseButton = this.findViewById(R.id.article_list_close_button);
    }

    /**
     * Requests titles on the io scheduler, and the subscription is disposed with scope. This
     * subscriber only reacts to errors; titles reach onTitleListFetched through the observeTitles
     * subscription made in onCreate.
     */
    private void fetchTitles() {
        titleManager.loadTitles()
                .subscribeOn(Schedulers.io())
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(response -> {
                    if (response.error != null) {
                        handleError(response.error);
                    }
                });
    }

    /**
     * JSON-RPC errors with code -32002 are posted as an AccessDeniedEvent, IOExceptions are
     * logged, and any other throwable is dropped silently.
     */
    private void handleError(Throwable t) {
        if (t instanceof JSONRPC2Error) {
            if (((JSONRPC2Error)t).getCode() == -32002) {
                EventBus.getDefault().post(new AccessDeniedEvent(null, t.getMessage(), null));
            }
        } else if (t instanceof IOException) {
            Log.e(TAG, "Error writing to file", t);
        }
    }

    /**
     * Reverses showSingleArticleViews: it restores the list button and dots and animates the pager
     * blend from 1 back to 0 over 0.6.
     */
    private void hideSingleArticleViews() {
        openArticleListButton.setVisibility(View.VISIBLE);
        dotIndicator.setVisibility(View.VISIBLE);
        pagerAnimator.from(1).to(0, 0.6).animate();
    }

    /**
     * True when the fragment at the pager's current position is an HTML page; the adapter must be
     * non-null.
     */
    private boolean isShowingHtmlPage() {
        BaseFragment fragment = adapter.getItem(viewPager.getCurrentItem());
        return fragment instanceof HtmlViewPageFragment;
    }

    /**
     * Synchronized because title lists may arrive from more than one emission. After the first
     * match titleId becomes -1, so later lists return at once and the TTS language is set only
     * once per pending title.
     */
    synchronized private void onTitleListFetched(List<Title> titles) {
        if (titleId == -1) {
            return;
        }

        for (Title title : titles) {
            if (title.getId() == titleId) {
                TtsService.setLanguage(title.getLocale());
                titleId = -1;
                return;
            }
        }
    }

    /**
     * Builds the list adapter from the pager adapter's pages, so the pager adapter must exist
     * first. List positions differ from pager positions, and getPagePosition maps one to the other
     * on click.
     */
    private void populateArticleList() {
        articleListAdapter = new ArticleListAdapter(this, adapter.getPages(), getIssue(), isSecondaryReadingMode());

        if (renderSettingsValue != null) {
            articleListAdapter.setRenderSettingsValues(renderSettingsValue);
        }
        articleList.setAdapter(articleListAdapter);
        articleList.setOnItemClickListener((parent, view, position, id) -> {
            if (view instanceof ReaderArticleListItemView) {
                hideArticleList();
                int viewPagerItem = ((ArticleListAdapter) articleList.getAdapter())
                        .getPagePosition(position);

                // Jumps without animation, because the list is already sliding away;
                // updateViewsForPagePosition is called by hand so the font button and TTS bar
                // match the new page.
                viewPager.setCurrentItem(viewPagerItem, false);

                updateViewsForPagePosition(viewPagerItem);
                setArticleListCurrentItem(position);
            }
        });

        // Marks the starting row from currentItem, which onCreate has already resolved from the
        // article id where possible.
        setArticleListCurrentItem(currentItem);
        resetArticleListColors();
    }

    private void resetArticleListColors() {
        ReaderSettingsValues renderSettingsValues = ReaderSettingsDialog.getValues(this);
        findViewById(R.id.articleListHeading).setBackgroundColor(renderSettingsValues.getDisplayMode().getBackgroundColor());
        articleCloseButton.setColor(renderSettingsValues.getDisplayMode().getForegroundColor());
        articleListContainer.setBackgroundColor(renderSettingsValues.getDisplayMode().getBackgroundColor());
        // getAdapter is null until populateArticleList has run, which is the case when applyValues
        // calls this from onCreate.
        BaseAdapter baseAdapter = (BaseAdapter) articleList.getAdapter();
        if (baseAdapter != null) {
            baseAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Needs articleListAdapter, so it is only valid after populateArticleList.
     */
    private void setArticleListCurrentItem(int currentItem) {
        articleListAdapter.setCurrentArticlePosition(currentItem);
        articleListAdapter.notifyDataSetChanged();
        articleList.setSelection(currentItem);
    }

    /**
     * Slides navbar and slidebar together by translation, with 0 as fully shown and the navbar's
     * measured height as fully hidden. Every animation frame requests a layout of the reader
     * layout so that neighbouring views follow the bars.
     */
    private void setNavbarVisible(boolean visible) {
        AnimatedValue animator = new AnimatedValue() {
            public void onValueUpdated(float val) {
                navbar.setTranslationY(val);
                slidebar.setTranslationY(val);
                ViewGroup layout = findViewById(R.id.fragment_reader_layout);
                layout.requestLayout();
            }
        };
        float currTranslation = navbar.getTranslationY();
        if (visible) {
            navbar.setVisibility(View.VISIBLE);
            animator.from(currTranslation).to(0, 0.2).animate();
        } else {
            // Skips the hide when already at the hidden offset; otherwise it animates down, sets
            // both bars to GONE at the end, and clicks pause so TTS stops with the bar.
            if (currTranslation != navbar.getMeasuredHeight()) {
                animator.from(currTranslation)
                        .to(navbar.getMeasuredHeight(), 0.2)
                        .addEndAction(() -> {
                            slidebar.setVisibility(View.GONE);
                            navbar.setVisibility(View.GONE);
                        }).animate();
                pauseButton.callOnClick();
            }
        }
    }

    /**
     * Upper-cases with the default locale.
     */
    private void setSectionName(String string) {
        sectionNameLabel.setText(string.toUpperCase());
    }

    private void showPauseButton() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    private void showPlayButton() {
        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.GONE);
    }

    /**
     * Makes the overlay pager visible before fading it in from 0 to 1, and hides the article-list
     * button and dots while one article is shown alone.
     */
    private void showSingleArticleViews() {
        secondPager.setVisibility(View.VISIBLE);
        dotIndicator.setVisibility(View.GONE);
        openArticleListButton.setVisibility(View.GONE);

        pagerAnimator.from(0).to(1, 0.6).animate();
    }

    /**
     * While playing, hides the play button on the list child whose index equals the pager position
     * and shows it on every other child; on stop, all children show it. Every child must be a
     * ReaderArticleListItem.
     */
    private void updateArticleListPlaybuttons(boolean isPlaying) {
        int len = articleList.getChildCount();
        int currentItem = viewPager.getCurrentItem();

        for(int i = 0; i < len; ++i) {
            ReaderArticleListItem item = (ReaderArticleListItem)articleList.getChildAt(i);
            item.setPlaybuttonVisible(!(isPlaying && i == currentItem));
        }
    }

    /**
     * Clamps an unknown position of -1 to 0, then moves the pager and dots and refreshes the
     * toolbar for that page.
     */
    private void updateCurrentViewPagerItem() {
        int item = Math.max(currentItem, 0);
        viewPager.setCurrentItem(item, false);
        dotIndicator.setCurrentDot(item, true);

        updateViewsForPagePosition(item);
    }

    /**
     * Fragments that are neither HTML nor reader pages leave the toolbar unchanged.
     */
    private void updateViewsForPagePosition(int position) {
        BaseFragment fragment = adapter.getItem(position);
        if (fragment instanceof HtmlViewPageFragment) {
            onHtmlPageDisplayed();
        } else if (fragment instanceof ReaderPageFragment) {
            onReaderPageDisplayed();
        }
    }

    /**
     * Advances one page with animation; it applies the same bound check as the forward button.
     */
    public void autoStep() {
        int item = viewPager.getCurrentItem();
        if (item < adapter.getCount()) {
            viewPager.setCurrentItem(item + 1, true);
        }
    }

    /**
     * Maps slider progress to an exponential rate from 2^-2 to 2^2. With max 100, progress 0 gives
     * 0.25x, 50 gives 1x, 75 gives 2x, 100 gives 4x, and 10 gives 2^-1.6, shown as "0.33x". It
     * also updates the label, so calling it has a side effect.
     */
    public float calculateSpeechSpeed(int progress) {
        float perc = (float) progress / speedBar.getMax();
        float rate = (float) Math.pow(2.0, -2.0f + perc * 4.0f);
        ttsSpeedIndicator.setText(new DecimalFormat("#.##").format(rate) + "x");
        return rate;
    }

    @Override
    public int getCurrentArticleId() {
        // Returns -1 before onCreate has set the pager and adapter, for a position with no page,
        // or for a page that is not tied to an article.
        if (viewPager != null && adapter != null) {
            PageInfo page = adapter.getPage(viewPager.getCurrentItem());
            if (page == null) {
                return -1;
            }

            Article article = page.getPage().getArticle();
            if (article == null) {
                return -1;
            } else {
                return article.getId();
            }
        } else {
            return -1;
        }
    }

    /**
     * Indexes list children by pager position; returns null when that position is outside the
     * children currently attached to the list.
     */
    public View getCurrentArticleListItemView() {
        int count = articleList.getChildCount();
        int currentItem = viewPager.getCurrentItem();
        if (currentItem >= 0 && currentItem < count) {
            return articleList.getChildAt(currentItem);
        }
        return null;
    }

    /**
     * Slides the list to minus its width, fully off screen to the left, over 0.2.
     */
    public void hideArticleList() {
        articleListAnimator
                .from(articleListContainer.getTranslationX())
                .to(-articleListContainer.getWidth(), 0.2)
                .animate();
    }

    /**
     * Playing state is taken from the pause button, which is visible only between a play and a
     * stop.
     */
    public boolean isReading() {
        return pauseButton.getVisibility() == View.VISIBLE;
    }

    /**
     * True only when the issue opens in replica by default and actually has a replica; this
     * switches the close icon to a chevron and is passed to the list adapter.
     */
    public boolean isSecondaryReadingMode() {
        return getIssue().getDefaultView() == ReadingMode.REPLICA && getIssue().hasReplica();
    }

    @Override
    public boolean isSharingAllowed() {
        // Both the inherited rule and the title's article sharing flag must allow sharing.
        return super.isSharingAllowed() && getIssue().getTitle().isArticleSharingAllowed();
    }

    /**
     * Back is handled in three steps: it first closes the single-article overlay, then closes the
     * article list if the list is at least half open, and only then finishes with a result.
     */
    @Override
    public void onBackPressed() {
        if (this.secondPager.getVisibility() == View.VISIBLE) {
            hideSingleArticleViews();
        } else {
            PageInfo page;
            // Counts the list as open when its visible width is at least half its width. With
            // width 400 and translation -100, 300 >= 200, so the list is hidden; at -400, 0 >= 200
            // is false.
            int heightCheck = (int) (articleListContainer.getTranslationX()
                    + articleListContainer.getWidth() >= articleListContainer.getWidth() * 0.5f ? 1 : 0);
            ReaderPagerAdapter adapter = (ReaderPagerAdapter) viewPager.getAdapter();
            page = null;
            if (adapter != null) {
                page = adapter.getPage(viewPager.getCurrentItem());
            }

            if (heightCheck != 0) {
                hideArticleList();
            } else {
                Intent result = new Intent();
                if (page != null && page.getPage().isArticle()) {
                    // getClassName returns the full name, which is compared with ReplicaActivity's
                    // full name. A null calling activity,
                    // when not started for a result, compares against the empty string.
                    ComponentName component = getCallingActivity();
                    String callingClassName = component == null ? "" : component.getClassName();
                    if (callingClassName.equals(ReplicaActivity.class.getName())) {
                        Analytics.sendIssueReplicaOpen(this, getIssue(), page.getPage().getArticle());
                    }
                    result.putExtra("articleId", page.getPage().getArticle().getId());
                }
                // RESULT_OK is always set; articleId is included only when the current page
                // belongs to an article.
                setResult(RESULT_OK, result);
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleManager = TitleManagerImpl.getInstance();

        LayoutInflater factory = getLayoutInflater();
        RelativeLayout view = (RelativeLayout)factory.inflate(R.layout.activity_reader, null);

        setContentView(view);

        // Saved state takes priority, so a recreated activity restores its own position rather
        // than the one in the launching intent.
        Bundle savedState = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
        setState(savedState);

        super.init();

        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mReceiverComponent = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
        // Routes media buttons to MediaButtonReceiver; it is unregistered in onDestroy.
        mAudioManager.registerMediaButtonEventReceiver(mReceiverComponent);

        connectViews();

        // This initial grey is replaced by the foreground colour when applyValues runs at the end
        // of onCreate.
        forwardButton.setColorFilter(Color.rgb(72, 72, 72));
        rewindButton.setColorFilter(Color.rgb(72, 72, 72));

        secondPager.setAdapter(new SingleFragmentAdapter(getSupportFragmentManager()));
        Typeface lightTypeface = Font.LATO.getTypeface(this, FontWeight.REGULAR);

        final Issue issue = getIssue();

        titleManager.observeTitles()
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(this::onTitleListFetched);
        // Set after subscribing, so only lists handled after this point can apply the title's
        // locale.
        titleId = issue.getTitleId();

        fetchTitles();

        // Template info has to be attached before createPages, which builds the pages the adapter
        // reads.
        issue.setTemplateInfoList(TemplateInfoDataSource.getTemplateInfoList(issue.getTitleId()));
        issue.createPages();

        reader = new Reader(this);

        adapter = new ReaderPagerAdapter(this, getSupportFragmentManager(), getContextIssueIdentifier(), issue, reader);
        // Fills in whichever of position or article id is missing from the other: an article id
        // alone gives a position, and a position alone gives its article id.
        if (currentItem == -1 && articleId != -1) {
            currentItem = adapter.getItemPositionByArticleId(articleId);
        } else if (currentItem != -1 && articleId == -1) {
            articleId = adapter.getArticleIdByItemPosition(currentItem);
        }
        dotIndicator.setNumberOfDots(adapter.getCount());

        // Keeps two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);

        OnArticlePageChangeListener listener = new OnArticlePageChangeListener(this, articleList, viewPager);
        viewPager.addOnPageChangeListener(listener);

        // An IllegalStateException from attaching the adapter or moving to the item is caught and
        // ignored, and the pager is left as it is.
        try {
            viewPager.setAdapter(adapter);
            updateCurrentViewPagerItem();
        } catch (IllegalStateException e) {
        }

        openArticleListButton.setOnClickListener((v) ->
                articleListAnimator.from(articleListContainer.getTranslationX()).to(0, 0.3).animate());

        // Passes the current translation as an intermediate target before the off-screen target of
        // minus the container width.
        articleCloseButton.setOnClickListener((v) ->
                articleListAnimator
                        .from(articleListContainer.getTranslationX())
                        .to(articleListContainer.getTranslationX(), 0.3)
                        .to(-articleListContainer.getWidth(), 0.3)
                        .animate());

        articleListTouchGuard.setOnClickListener((v) ->
                articleListAnimator
                        .from(articleListContainer.getTranslationX())
                        .to(articleListContainer.getTranslationX(), 0.3)
                        .to(-articleListContainer.getWidth(), 0.3)
                        .animate());

        // Without this listener, taps on the heading would reach the touch guard underneath and
        // close the list.
        findViewById(R.id.articleListHeading).setOnClickListener((v) -> {
            // No-op, to absorb clicks
        });

        // Whenever the container's width changes, including the first layout from width 0, the
        // list is reset to fully hidden. For example, width 400 gives translation -400 and alpha
        // 0, with the guard gone.
        articleListContainer.addOnLayoutChangeListener(
                new View.OnLayoutChangeListener() {
                    private int prevWidth = 0;

                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        int newWidth = (right - left);
                        if (newWidth != prevWidth) {
                            setArticleListTranslation(-newWidth, true);
                            prevWidth = newWidth;
                        }
                    }
                });

        // Returning true consumes every touch, so the drag and fling listener receives the full
        // gesture.
        articleListTouchView.setOnTouchListener(
                new DragFlingDetector(new ArticleListDragFlingListener(articleListAnimator, articleListContainer, this)) {
                    @Override
                    @SuppressLint("ClickableViewAccessibility")
                    public boolean onTouch(View v, MotionEvent event) {
                        super.onTouch(v, event);
                        return true;
                    }
                });

        ttsSpeedIndicator.setTypeface(lightTypeface);
        ttsSpeedIndicator.setClickable(true);
        // Tapping the speed label toggles the speed slider bar between visible and gone.
        ttsSpeedIndicator.setOnClickListener(v -> {
            int currentVisibility = slidebar.getVisibility();
            slidebar.setVisibility(currentVisibility == View.GONE ? View.VISIBLE : View.GONE);
        });

        speedBar.setMax(100);
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds the rate from the latest drag step, so TTS is updated only once, when the drag
            // ends.
            public float rate = 1.0f;

            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromTouch) {
                rate = calculateSpeechSpeed(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Intentionally empty
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The speech rate is applied and the reader position reset, and the raw 0–100
                // progress is saved rather than the rate.
                TtsService.setSpeechRate(rate);
                reader.resetPos();
                Preferences.setSpeechRate(seekBar.getProgress());
            }
        });
        // setProgress also updates the label through onProgressChanged, but TTS has to be set
        // directly because no drag ends here.
        speedBar.setProgress(Preferences.getSpeechRate());
        TtsService.setSpeechRate(calculateSpeechSpeed(Preferences.getSpeechRate()));

        pauseButton.setVisibility(View.GONE);

        closeButton.setOnClickListener((v) -> onBackPressed());

        // In replica-default issues the close button becomes a padded chevron.
        if (isSecondaryReadingMode()) {
            int chevronPadding = (int) getResources().getDimension(R.dimen.close_button_chevron_padding);
            closeButton.setPadding(chevronPadding, chevronPadding, chevronPadding, chevronPadding);
            closeButton.setImageResource(R.drawable.ic_chevron);
        }

        fontButton.setOnClickListener((v) ->
        {
                // The tag check prevents a second settings dialog when the button is tapped again
                // before the first one is shown.
                if (getSupportFragmentManager().findFragmentByTag(ReaderSettingsDialog.TAG) == null) {
                    new ReaderSettingsDialog().show(getSupportFragmentManager(), ReaderSettingsDialog.TAG);
                }
        });

        playButton.setOnClickListener((v) ->
        {
                showPauseButton();
                reader.startReading();
                updateArticleListPlaybuttons(true);

        });

        pauseButton.setOnClickListener((v) ->
        {
                showPlayButton();

                TtsService.stopPlayback();
                reader.stopReading();

                updateArticleListPlaybuttons(false);
        });

        rewindButton.setOnClickListener((v) ->
        {
                int item = viewPager.getCurrentItem();
                if (item > 0) {
                    viewPager.setCurrentItem(item - 1, true);
                }
        });

        forwardButton.setOnClickListener((v) ->
        {
                int item = viewPager.getCurrentItem();
                // The bound is adapter.getCount(), the same check used by autoStep.
                if (item < adapter.getCount()) {
                    viewPager.setCurrentItem(item + 1, true);
                }
        });

        // One listener is shared by the turtle and the rabbit; the view that is touched decides
        // the direction of each step.
        View.OnTouchListener speedTouchListener = new View.OnTouchListener() {
            private Timer timer = null;

            // Moves progress by one, clamped to 0..max, then applies, resets and saves the rate
            // just as a finished drag does.
            private void stepSpeedbar(View v) {
                int progress = speedBar.getProgress();
                if (v.equals(turtle)) {
                    progress = Math.max(0, speedBar.getProgress() - 1);
                } else if (v.equals(rabbit)) {
                    progress = Math.min(speedBar.getMax(), speedBar.getProgress() + 1);
                }
                speedBar.setProgress(progress);
                TtsService.setSpeechRate(calculateSpeechSpeed(progress));
                reader.resetPos();
                Preferences.setSpeechRate(progress);
            }

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        stepSpeedbar(v);

                        // Cancels any timer still running, so only one repeat is ever active.
                        if (timer != null) {
                            timer.cancel();
                            timer.purge();
                        }

                        timer = new Timer();
                        // After one immediate step, holding repeats after 500 ms and then every
                        // 100 ms. A hold of about 1.05 s gives 7 steps. Each step is posted to the
                        // main thread because TimerTask runs on the timer's own thread.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Dispatch.async.main(() -> stepSpeedbar(v));
                            }
                        }, 500, 100);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        timer.cancel();
                        timer.purge();
                        timer = null;
                        break;
                }

                return true;
            }
        };

        turtle.setOnTouchListener(speedTouchListener);
        rabbit.setOnTouchListener(speedTouchListener);

        // The adapter and views now exist, so isShowingHtmlPage and all colouring calls can run.
        applyValues(ReaderSettingsDialog.getValues(this));

        populateArticleList();
        // Starts reading only when the pause button shows, since isReading is based on that
        // button.
        if (reader != null && isReading()) {
            reader.startReading();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Read by showSingleArticle, so late callbacks do not attach an adapter after destruction.
        destroyed = true;
        mAudioManager.unregisterMediaButtonEventReceiver(mReceiverComponent);
        if (reader != null) {
            reader.stopReading();
        }
        TtsService.stopPlayback();
    }

    /**
     * Toggles playback on the main thread, then removes the sticky event so it is not delivered
     * again on a later registration.
     */
    public void onEventMainThread(final MediaButtonEvent event) {
        Dispatch.async.main(() -> {
            boolean hasStarted;

            if (reader.isReading()) {
                showPlayButton();

                TtsService.stopPlayback();
                reader.stopReading();
                hasStarted = false;
            } else {
                showPauseButton();
                reader.startReading();
                hasStarted = true;
            }

            updateArticleListPlaybuttons(hasStarted);
            EventBus.getDefault().removeStickyEvent(event);
        });
    }

    /**
     * Restyles the screen when reader settings change; this also re-evaluates the TTS bar.
     */
    public void onEventMainThread(final ReaderTextSettingsChangedEvent event) {
        applyValues(event.values);
    }

    /**
     * Resets the buttons to the stopped look when a link in the text is tapped; the reader and TTS
     * are not stopped here.
     */
    public void onEventMainThread(final Reader.URLSpanClickedEvent event) {
        showPlayButton();
        updateArticleListPlaybuttons(false);
    }

    /**
     * Hides the TTS bar, which also pauses reading, and disables the font button only after its
     * fade-out ends.
     */
    public void onHtmlPageDisplayed() {
        setNavbarVisible(false);
        fontButton.animate().alpha(0f).withEndAction(() -> {
            fontButton.setEnabled(false);
            fontButton.setVisibility(View.INVISIBLE);
        });
    }

    @Override
    public boolean onKey(View view, int i, KeyEvent keyEvent) {
        return false;
    }

    /* Override: Hardware device keypress */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Media play/pause toggles the same way as the media button event and consumes the key;
        // all other keys go to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                boolean hasStarted;

                if (reader.isReading()) {
                    showPlayButton();

                    TtsService.stopPlayback();
                    reader.stopReading();
                    hasStarted = false;
                } else {
                    showPauseButton();
                    reader.startReading();
                    hasStarted = true;
                }

                updateArticleListPlaybuttons(hasStarted);
                return true;
        }

        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // With the adapter already built, an article id in the new extras moves the pager at once
        // through setState.
        setState(intent.getExtras());
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stores the position so a later save or adapter reattach returns to the same page.
        currentItem = viewPager.getCurrentItem();
    }

    public void onReaderPageDisplayed() {
        ReaderSettingsValues renderSettingsValues = ReaderSettingsDialog.getValues(this);
        setNavbarVisible(renderSettingsValues.isTtsEnabled());
        // Enables and shows the font button before the fade-in starts, so it is visible while its
        // alpha rises.
        fontButton.animate().alpha(1f).withStartAction(() -> {
            fontButton.setEnabled(true);
            fontButton.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after 100 ms on the main thread. It reattaches the adapter if the pager lost it and
        // refreshes the section label and dots. An IllegalStateException is caught and ignored.
        Dispatch.after(100).main(() -> {
            try {
                if (adapter == null && reader != null) {
                    adapter = new ReaderPagerAdapter(this, getSupportFragmentManager(), getContextIssueIdentifier(), getIssue(), reader);
                }

                if (adapter != null && viewPager != null && viewPager.getAdapter() != adapter) {
                    viewPager.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    updateCurrentViewPagerItem();
                }
                if (viewPager != null) {
                    int currentItem = viewPager.getCurrentItem();
                    updateSectionInfo(currentItem);
                    dotIndicator.setCurrentDot(currentItem, true);
                }
            } catch (IllegalStateException e) {
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        if (getIssue() != null) {
            state.putInt(STATE_TITLE_ID, getIssue().getTitleId());
            state.putInt(STATE_ISSUE_ID, getIssue().getId());
        }
        // An article id of -1 is not saved, so setState keeps its current value.
        if (articleId != -1) {
            state.putInt(STATE_ARTICLE_ID, articleId);
        }

        currentItem = viewPager.getCurrentItem();
        state.putInt(STATE_CURRENT_ITEM, currentItem);

        super.onSaveInstanceState(state);
    }

    /**
     * Alpha is the open fraction: 1 - translation / -width. With width 400, translation 0 gives 1,
     * -300 gives 0.25, and -400 gives 0.
     */
    public void setArticleListTranslation(float translation, boolean justFinished) {
        articleListContainer.setTranslationX(translation);
        float alpha = 1f - translation / -articleListContainer.getWidth();
        // The guard is hidden only at the end of an animation that finishes less than half open,
        // and it is shown as soon as a frame has any alpha.
        if (justFinished) {
            if (alpha < 0.5f) {
                articleListTouchGuard.setVisibility(View.GONE);
            }
        } else {
            if (alpha > 0f && articleListTouchGuard.getVisibility() != View.VISIBLE) {
                articleListTouchGuard.setVisibility(View.VISIBLE);
            }
        }
        articleListTouchGuard.setAlpha(alpha);
    }

    @Override
    public void setCurrentArticleId(int articleId) {
        Issue issue = getIssue();
        // Opens the first page of the article with the default scroll, and does nothing if the
        // issue has no pages for that id.
        List<PageInfo> pageList = issue.getArticlePages(articleId);
        if (pageList.isEmpty()) {
            return;
        }

        PageInfo page = pageList.get(0);
        viewPager.setCurrentItem(page.getPosition());
    }

    @Override
    public void setCurrentPage(int page, boolean smoothScroll) {
        // Keeps the font button and TTS bar in step with pages changed through the superclass.
        super.setCurrentPage(page, smoothScroll);
        updateViewsForPagePosition(page);
    }

    @Override
    public void setState(Bundle state) {
        // A null bundle, such as an intent without extras, leaves all state unchanged.
        if (state == null) {
            return;
        }

        super.setState(state);

        if (state.containsKey(STATE_ARTICLE_ID)) {
            articleId = state.getInt(STATE_ARTICLE_ID);
            // Needs the adapter, so this jump happens only after onCreate has built it, for
            // example from onNewIntent.
            if (articleId != -1 && adapter != null) {
                currentItem = adapter.getItemPositionByArticleId(articleId);
                updateCurrentViewPagerItem();
            }
        }

        // Applied after the article id, so when both keys are present a saved position overrides
        // the one derived from the article.
        if (state.containsKey(STATE_CURRENT_ITEM)) {
            currentItem = state.getInt(STATE_CURRENT_ITEM);
        }
    }

    public void shareArticle(Article article) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.retrieving_share_url));
        progressDialog.show();

        // Dismisses the progress dialog and, when the job passes a string, shows it as a snackbar
        // for 3000 ms.
        ParametrizedRunnable postJobAction = new ParametrizedRunnable<String>() {
            public void run() {
                progressDialog.dismiss();
                if (hasArgs()) {
                    SnackBarHelper.showSnackBar(getArgs(), 3000);
                }
            }
        };
        // The job receives both a plain dismiss callback and postJobAction, and ApiRequestHandler
        // runs it.
        ApiRequestHandler.postRequest(
                new ShareArticleJob(this, getIssue().getId(), article.getId(), () -> progressDialog.dismiss(), postJobAction));
    }

    public void showArticleList() {
        articleListAnimator
                .from(articleListContainer.getTranslationX())
                .to(0, 0.2)
                .animate();
    }

    /**
     * Builds a fresh adapter for each article so the overlay always shows the one requested. The
     * pager starts at alpha 0 so that pagerAnimator fades it in.
     */
    public void showSingleArticle(Article article) {
        if (destroyed) {
            return;
        }

        secondPager.setAlpha(0f);
        SingleFragmentAdapter adapter = new SingleFragmentAdapter(getSupportFragmentManager());
        adapter.setArticle(getContextIssueIdentifier(), getIssue(), article, reader, this);

        this.showSingleArticleViews();

        secondPager.setAdapter(adapter);
        secondPager.invalidate();
    }

    /**
     * Stops TTS and the reader and resets both toolbar and list buttons to the stopped state.
     */
    public void stopPlayback() {
        showPlayButton();

        TtsService.stopPlayback();
        reader.stopReading();

        updateArticleListPlaybuttons(false);
    }

    /**
     * Returns early without changes for a position with no page or a page with no section;
     * otherwise it sets the label and the selected dot colour from the section.
     */
    public void updateSectionInfo(int position) {
        PageInfo page = adapter.getPage(position);
        if (page == null) {
            return;
        }
        Section section = page.getPage().getSection();
        if (section == null) {
            return;
        }
        setSectionName(section.getName().toUpperCase());
        dotIndicator.setSelectedColor(section.getPrimaryColor());
    }
}
