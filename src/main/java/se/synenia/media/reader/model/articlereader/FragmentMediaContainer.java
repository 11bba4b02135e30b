/*
 * Builds a swipeable image slideshow block for an article: a RelativeLayout holding a ViewPager
 * over this container's fragments, with a page counter pinned to the top-right corner. getView
 * creates that layout once and joins the EventBus, and recycle leaves it again. A tap on the pager
 * that doesn't drag, or an OpenSlideshowEvent naming one of the held fragments, starts
 * SlideshowActivity at the pager's current page and stops playback in the host activity.
 * applyValues and setParagraphSpacing work on the pager and indicator fields directly, so they
 * expect getView to have run first. The context used must be an ArticleReaderActivity for the
 * slideshow to open.
 */
package se.synenia.media.reader.model.articlereader;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.ArticleReaderActivity;
import se.synenia.media.reader.activity.SlideshowActivity;
import se.synenia.media.reader.model.Article;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.ReaderSettingsValues;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.ColorUtils;
import se.synenia.media.reader.utils.DeviceUtils;
import se.synenia.media.reader.utils.ViewUtils;
import se.synenia.media.reader.widget.SlideshowPageIndicator;

public class FragmentMediaContainer extends FragmentContainer {
    private RelativeLayout view = null;
    private ViewPager articleImagePager = null;
    private SlideshowPageIndicator indicator = null;
    /**
     * Decides in forEachMarginView whether the root layout is offered as a margin view; only
     * INLINE counts, and only off small screens.
     */
    private Presentation presentation;

    public FragmentMediaContainer(Issue anIssue, Article anArticle, int fromParagraph,
                                  Presentation aPresentation) {
        super(anIssue, anArticle, fromParagraph);
        // Joins the bus at construction; getView checks isRegistered before joining again, so a
        // recycled container comes back without a double registration.
        EventBus.getDefault().register(this);
        presentation = aPresentation;
    }

    /**
     * Gives the pager a view id. From API 17, View.generateViewId returns an id that won't clash
     * with resource-generated ids; on older systems the id is a random value from 0 to 999.
     */
    private int generateId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return View.generateViewId();
        }

        return (int) (Math.random() * 1000);
    }

    /**
     * Tells a tap from a swipe. ACTION_DOWN records the start point, ACTION_MOVE drops it once the
     * finger strays past the threshold on either axis, and ACTION_UP opens the slideshow only if
     * the point survived. result is returned for every event; with false the view's own touch
     * handling still runs, so the pager keeps swiping.
     */
    private View.OnTouchListener imageTouchListener(final Context context, final Issue anIssue,
                                                    final Article anArticle, final boolean result) {
        return new View.OnTouchListener() {
            // Threshold of 5 dp in pixels; at density 2.0 a move of more than 10 px on either axis
            // cancels the tap.
            private double MOVEMENT_THRESHOLD =
                    5 * context.getResources().getDisplayMetrics().density;
            private ViewUtils.Point touchPosition = null;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchPosition = new ViewUtils.Point(event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_UP:
                        if (touchPosition != null) {
                            openSlideshow(context, anIssue, anArticle);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (touchPosition != null) {
                            double diffX = Math.abs(event.getX() - touchPosition.x);
                            double diffY = Math.abs(event.getY() - touchPosition.y);
                            if (diffX > MOVEMENT_THRESHOLD || diffY > MOVEMENT_THRESHOLD) {
                                touchPosition = null;
                            }
                        }
                        break;
                }

                return result;
            }
        };
    }

    /**
     * Runs after initializeViewPager in getView, so the indicator is the later child of the
     * RelativeLayout and is drawn over the pager. The pager's page listener reads the indicator
     * field, which is set here before any page change can fire.
     */
    private void initializeIndicator(Context context) {
        int nbrOfImages = fragments.size();
        // Set up indicator
        SlideshowPageIndicator pageIndicator = new SlideshowPageIndicator(context);
        pageIndicator.setTotalItemCount(nbrOfImages);
        // Hidden only for exactly one image; with zero or two or more images it stays visible.
        pageIndicator.setVisibility(nbrOfImages == 1 ? View.GONE : View.VISIBLE);
        view.addView(pageIndicator);
        RelativeLayout.LayoutParams pageIndicatorParams =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pageIndicatorParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        pageIndicatorParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        pageIndicatorParams.setMargins(
                ViewUtils.dpToPx(10),
                ViewUtils.dpToPx(10),
                ViewUtils.dpToPx(10),
                ViewUtils.dpToPx(10));
        pageIndicator.setLayoutParams(pageIndicatorParams);
        indicator = pageIndicator;
    }

    /**
     * Builds the pager over this container's fragments, hooks up tap detection and page tracking,
     * then sizes it to full width and the height given by the dimension resource.
     */
    private void initializeViewPager(Context context) {
        // Set up view pager
        SlideshowViewPager imagePager = new SlideshowViewPager(context);
        imagePager.setId(generateId());
        // Keeps up to five pages on each side of the current one alive instead of rebuilding them
        // while swiping.
        imagePager.setOffscreenPageLimit(5);
        imagePager.setAdapter(new ContainerSlideShowAdapter(context, fragments));
        imagePager.setOnTouchListener(imageTouchListener(context, issue, article, false));
        imagePager.addOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrollStateChanged(int position) {

                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // ViewPager positions start at zero while the indicator counts from one;
                        // selecting the third image gives position 2 and shows item 3.
                        indicator.setCurrentItem(position + 1);
                    }
                });
        view.addView(imagePager);
        RelativeLayout.LayoutParams imagePagerParams =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        context
                                .getResources()
                                .getDimensionPixelSize(R.dimen.reader_article_image_height));

//		 Move the slider up so that the caption is fully visible
        imagePagerParams.setMargins(0, 0, 0, ViewUtils.dpToPx(50));
        imagePager.setLayoutParams(imagePagerParams);

        articleImagePager = imagePager;
    }

    /**
     * Hands the issue, article, all fragments, the activity's reading state and the pager's
     * current index to SlideshowActivity, so the slideshow opens on the image being shown. The
     * cast fails for any context that isn't an ArticleReaderActivity.
     */
    private void openSlideshow(Context context, Issue anIssue, Article anArticle) {
        ArticleReaderActivity articleReaderActivity = (ArticleReaderActivity) context;
        SlideshowActivity.startActivity(
                context,
                anIssue,
                anArticle,
                fragments,
                articleReaderActivity.isReading(),
                articleImagePager.getCurrentItem());
        articleReaderActivity.stopPlayback();
    }

    /**
     * Tints the pager background with the display mode's foreground color, at an alpha that
     * ColorUtils derives from the foreground and background colors, then passes the display mode
     * on to the indicator.
     */
    @Override
    public void applyValues(Context context, ReaderSettingsValues values) {
        super.applyValues(context, values);
        float alpha = ColorUtils.calculateGammaCorrectAlpha(
                values.getDisplayMode().getForegroundColor(),
                values.getDisplayMode().getBackgroundColor(),
                0.06, 1.4d);
        articleImagePager.setBackgroundColor(
                ColorUtils.setAlpha(
                        values.getDisplayMode().getForegroundColor(),
                        alpha));
        indicator.setDisplayMode(context, values.getDisplayMode());
    }

    /**
     * Reports the superclass's margin views first, then adds the whole root layout at index 0 only
     * for INLINE presentation on a device that isn't small-screen.
     */
    @Override
    public void forEachMarginView(Context context, OnMarginViewCallback callback) {
        super.forEachMarginView(context, callback);
        if (presentation == Presentation.INLINE && !DeviceUtils.deviceHasSmallScreen(context)) {
            callback.onView(0, view);
        }
    }

    public Presentation getPresentation() {
        return presentation;
    }

    /**
     * Stores the context for later event handling and joins the bus again if recycle left it. The
     * layout is built only on the first call; later calls return the same RelativeLayout.
     */
    @Override
    public View getView(Context context) {
        this.context = context;
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if (view == null) {
            // Set up the main frame.
            view = new RelativeLayout(context);

            initializeViewPager(context);
            initializeIndicator(context);
        }

        return view;
    }

    /**
     * Ignored until getView has stored a context. Otherwise it opens the slideshow only when the
     * event's fragment belongs to this container, so other containers on the bus don't react.
     */
    public synchronized void onEventMainThread(OpenSlideshowEvent openSlideshowEvent) {
        if (context != null) {
            if (containsFragment(openSlideshowEvent.getDocumentFragment())) {
                openSlideshow(context, issue, article);
            }
        }
    }

    @Override
    public void recycle() {
        super.recycle();
        // Leaves the bus while the page is detached; getView registers again when it comes back.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Applies the paragraph spacing as the pager's top margin. The cast holds because
     * initializeViewPager gave the pager RelativeLayout.LayoutParams, which extend
     * MarginLayoutParams.
     */
    @Override
    public void setParagraphSpacing(Context context, int paragraphSpacingPx, int paragraphIndex) {
        super.setParagraphSpacing(context, paragraphSpacingPx, paragraphIndex);
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) articleImagePager.getLayoutParams();
        params.topMargin = paragraphSpacingPx;
        articleImagePager.setLayoutParams(params);
    }
}
