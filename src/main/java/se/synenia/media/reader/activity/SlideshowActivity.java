package se.synenia.media.reader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.R;
import se.synenia.media.reader.dialog.ReaderSettingsDialog;
import se.synenia.media.reader.fragment.SlideshowFragment;
import se.synenia.media.reader.model.Article;
import se.synenia.media.reader.model.DisplayMode;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.articlereader.DocumentFragment;
import se.synenia.media.reader.reader.Reader;
import se.synenia.media.reader.utils.ViewUtils;
import se.synenia.media.reader.widget.SlideshowPageIndicator;
import se.synenia.tts.TtsService;

/**
 * Full screen slideshow of the images and videos of an article's media gallery, with their
 * captions, a close button and a page indicator. If the article was being read aloud, reading
 * goes on with the captions.
 */
public class SlideshowActivity extends BaseFragmentActivity {
    private static final String EXTRA_IS_READING = "is_reading";
    private static final String EXTRA_POSITION = "position";
    private static final String STATE_CURRENT_ITEM = "current_item";

    /**
     * The issue, article and gallery items cannot be put in an Intent, so startActivity hands them
     * over here. They stay until the slideshow finishes, so a recreated slideshow finds them too.
     */
    private static Issue handedIssue = null;
    private static Article handedArticle = null;
    private static List<DocumentFragment> handedFragments = null;

    private List<DocumentFragment> fragments = null;
    private ViewPager viewPager = null;
    private Reader reader = null;

    /**
     * True until the reading has gone on with the first caption shown.
     */
    private boolean continueReading = false;

    /**
     * Opens the slideshow at the gallery item at position.
     */
    public static void startActivity(Context context, Issue issue, Article article, List<DocumentFragment> fragments,
                                     boolean isReading, int position) {
        handedIssue = issue;
        handedArticle = article;
        // Copied, so later changes to the caller's list leave the pages alone. The copy also lets
        // onDestroy tell by identity whether its own list is still the one handed over.
        handedFragments = new ArrayList<>(fragments);

        Intent intent = new Intent(context, SlideshowActivity.class);
        intent.putExtra(EXTRA_IS_READING, isReading);
        intent.putExtra(EXTRA_POSITION, position);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The pages hold this instance's adapter and reader, so a recreated slideshow builds its
        // pages anew instead of restoring them.
        super.onCreate(null);

        // Nothing was handed over, as after the process was started anew and the statics are
        // empty, so there is nothing to show.
        if (handedIssue == null) {
            finish();
            return;
        }
        fragments = handedFragments;

        // Only the items that show an image or a video become pages; the start position, an
        // index among all items, moves to the first page at or after it.
        List<DocumentFragment> items = new ArrayList<>();
        int position = getIntent().getIntExtra(EXTRA_POSITION, 0);
        int currentItem = 0;
        for (int i = 0; i < fragments.size(); i++) {
            DocumentFragment fragment = fragments.get(i);
            if (SlideshowAdapter.isShowable(handedArticle, fragment)) {
                // Counts the showable items before position. Example: image, text, image with
                // position 2 gives 1, the second image. Position 1 points at the text and also
                // gives 1, the next image.
                if (i < position) {
                    currentItem++;
                }
                items.add(fragment);
            }
        }
        if (items.isEmpty()) {
            finish();
            return;
        }
        if (savedInstanceState != null) {
            // The saved value is an index among the showable items, not among all items.
            currentItem = savedInstanceState.getInt(STATE_CURRENT_ITEM, currentItem);
        }
        // A position past the last showable item is clamped. Example: 3 showable items and
        // position 10 count to 3, which becomes 2.
        currentItem = Math.min(currentItem, items.size() - 1);

        DisplayMode displayMode = ReaderSettingsDialog.getValues(this).getDisplayMode();

        RelativeLayout root = new RelativeLayout(this);
        root.setBackgroundColor(displayMode.getBackgroundColor());

        viewPager = new ViewPager(this);
        // FragmentStatePagerAdapter adds its pages to the container by the container's id, so the
        // pager must have one.
        viewPager.setId(R.id.view_pager);
        // The position is saved by this activity; the pager's own state would name pages that are
        // not restored.
        viewPager.setSaveEnabled(false);
        root.addView(viewPager, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        RelativeLayout overlay = new RelativeLayout(this);
        overlay.setId(R.id.top_bar);
        root.addView(overlay, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageButton closeButton = new ImageButton(this);
        closeButton.setId(R.id.close_button);
        closeButton.setImageResource(R.drawable.btn_close);
        closeButton.setColorFilter(displayMode.getForegroundColor());
        closeButton.setBackgroundResource(R.drawable.borderless_button_background);
        closeButton.setOnClickListener(v -> finish());
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        closeParams.addRule(RelativeLayout.CENTER_VERTICAL);
        closeParams.setMargins(ViewUtils.dpToPx(10), ViewUtils.dpToPx(10), ViewUtils.dpToPx(10), ViewUtils.dpToPx(10));
        overlay.addView(closeButton, closeParams);

        SlideshowPageIndicator indicator = new SlideshowPageIndicator(this);
        indicator.setTotalItemCount(items.size());
        // The indicator counts from 1.
        indicator.setCurrentItem(currentItem + 1);
        indicator.setDisplayMode(this, displayMode);
        // A single item needs no indicator.
        indicator.setVisibility(items.size() == 1 ? View.GONE : View.VISIBLE);
        RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        indicatorParams.addRule(RelativeLayout.CENTER_VERTICAL);
        indicatorParams.setMargins(ViewUtils.dpToPx(10), ViewUtils.dpToPx(10), ViewUtils.dpToPx(10), ViewUtils.dpToPx(10));
        overlay.addView(indicator, indicatorParams);

        setContentView(root);

        reader = new Reader(this);
        // Only on first creation, so a recreated slideshow does not start reading again.
        continueReading = savedInstanceState == null && getIntent().getBooleanExtra(EXTRA_IS_READING, false);
        // A page sets the reader to its caption when its view is created while it is shown, so
        // reading can go on from there.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v,
                                              @Nullable Bundle state) {
                if (continueReading && f instanceof SlideshowFragment) {
                    SlideshowFragment page = (SlideshowFragment) f;
                    // Pages that are not shown, or that have no caption, are passed over. Clearing
                    // the flag makes sure reading starts only once.
                    if (page.created && page.visible && !page.isCaptionEmpty()) {
                        continueReading = false;
                        reader.startReading();
                    }
                }
            }
        }, false);

        SlideshowAdapter adapter = new SlideshowAdapter(getSupportFragmentManager(), handedIssue.getIdentifier(),
                handedArticle, items, reader, overlay);
        viewPager.setAdapter(adapter);
        // false: the pager jumps to the start page without scrolling.
        viewPager.setCurrentItem(currentItem, false);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Pages count from 0, the indicator from 1.
                indicator.setCurrentItem(position + 1);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (reader != null) {
            // Reading ends with this instance, also when it is only being recreated.
            reader.stopReading();
            TtsService.stopPlayback();
        }
        // A slideshow started meanwhile has handed over its own items, which stay.
        if (isFinishing() && fragments != null && handedFragments == fragments) {
            handedIssue = null;
            handedArticle = null;
            handedFragments = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pager is null when onCreate finished early.
        if (viewPager != null) {
            outState.putInt(STATE_CURRENT_ITEM, viewPager.getCurrentItem());
        }
    }
}
