package se.synenia.media.reader.activity;

import android.text.Spanned;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

import se.synenia.media.reader.fragment.ImageSlideshowFragment;
import se.synenia.media.reader.fragment.LegacyVideoSlideshowFragment;
import se.synenia.media.reader.fragment.SlideshowFragment;
import se.synenia.media.reader.fragment.VideoSlideshowFragment;
import se.synenia.media.reader.model.Article;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.Video;
import se.synenia.media.reader.model.articlereader.DocumentFragment;
import se.synenia.media.reader.model.articlereader.FragmentImageReference;
import se.synenia.media.reader.model.articlereader.FragmentMediaItemContainer;
import se.synenia.media.reader.model.articlereader.FragmentParagraph;
import se.synenia.media.reader.model.articlereader.FragmentReference;
import se.synenia.media.reader.model.articlereader.FragmentVideoReference;
import se.synenia.media.reader.reader.Reader;

/**
 * Pages of the slideshow, one per image or video of an article's media gallery, each with the
 * caption of its gallery item. The pages share the slideshow's reader and its overlay, which a tap
 * on a page shows or hides together with the captions.
 */
public class SlideshowAdapter extends FragmentStatePagerAdapter {

    private final IssueIdentifier issueIdentifier;
    private final Article article;
    private final List<DocumentFragment> fragments;
    private final Reader reader;
    private final View overlay;

    /**
     * Pages by position, held from instantiateItem until destroyItem, so toggleOverlayVisible only
     * reaches pages the pager still holds.
     */
    private final SparseArray<SlideshowFragment> pages = new SparseArray<>();
    /**
     * Starts shown, like the overlay view.
     */
    private boolean overlayVisible = true;

    /**
     * Each fragment must show an image or a video, see isShowable.
     */
    public SlideshowAdapter(FragmentManager fm, IssueIdentifier issueIdentifier, Article article,
                            List<DocumentFragment> fragments, Reader reader, View overlay) {
        super(fm);
        this.issueIdentifier = issueIdentifier;
        this.article = article;
        this.fragments = fragments;
        this.reader = reader;
        this.overlay = overlay;
    }

    /**
     * A gallery item stands for the image or video reference in it.
     */
    private static FragmentReference referenceOf(DocumentFragment fragment) {
        if (fragment instanceof FragmentMediaItemContainer) {
            // The reference in a container may be neither an image nor a video. isShowable then
            // gives false.
            return ((FragmentMediaItemContainer) fragment).getReferenceFragment();
        }
        if (fragment instanceof FragmentImageReference || fragment instanceof FragmentVideoReference) {
            return (FragmentReference) fragment;
        }
        return null;
    }

    private static Video videoOf(Article article, String hash) {
        for (Video video : article.getVideos()) {
            if (video.getHash().equals(hash)) {
                return video;
            }
        }
        return null;
    }

    /**
     * True when the fragment shows an image, or a video the article has.
     */
    static boolean isShowable(Article article, DocumentFragment fragment) {
        FragmentReference reference = referenceOf(fragment);
        if (reference instanceof FragmentVideoReference) {
            // A video reference with no matching video in the article is not showable, so videoOf
            // in getItem finds a video for every page built from filtered items.
            return videoOf(article, reference.getReference()) != null;
        }
        return reference instanceof FragmentImageReference;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Keeps pages in step with the pager, so toggling never touches a destroyed page.
        pages.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        // Every fragment becomes a page, so the list must already be filtered with isShowable.
        return fragments.size();
    }

    public IssueIdentifier getIssueIdentifier() {
        return issueIdentifier;
    }

    /**
     * A video with an embed code is played in the page; other videos show their image and open
     * their page URL.
     */
    @Override
    public SlideshowFragment getItem(int position) {
        DocumentFragment fragment = fragments.get(position);

        // Only a gallery container has a caption. A bare image or video reference gets null.
        Spanned caption = null;
        if (fragment instanceof FragmentMediaItemContainer) {
            FragmentParagraph captionFragment = ((FragmentMediaItemContainer) fragment).getCaptionFragment();
            if (captionFragment != null) {
                caption = captionFragment.getText();
            }
        }

        FragmentReference reference = referenceOf(fragment);
        if (reference instanceof FragmentVideoReference) {
            Video video = videoOf(article, reference.getReference());
            // A null embed code and an empty one both lead to the legacy page.
            if (video.getEmbedCode() != null && !video.getEmbedCode().isEmpty()) {
                return VideoSlideshowFragment.newInstance(this, video, caption);
            }
            return LegacyVideoSlideshowFragment.newInstance(this, video, caption);
        }
        // Here the reference is an image reference, which the constructor's rule guarantees.
        return ImageSlideshowFragment.newInstance(this, reference.getReference(), caption);
    }

    public Reader getReader() {
        return reader;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        // instantiateItem also returns a page the fragment manager still holds or has restored, so
        // those pages are tracked as well as the ones getItem makes.
        pages.put(position, (SlideshowFragment) item);
        return item;
    }

    public boolean isOverlayVisible() {
        return overlayVisible;
    }

    /**
     * The captions of the pages whose views exist follow the overlay; new pages take its state
     * when they are created.
     */
    public void toggleOverlayVisible() {
        overlayVisible = !overlayVisible;
        overlay.setVisibility(overlayVisible ? View.VISIBLE : View.GONE);

        for (int i = 0; i < pages.size(); i++) {
            SlideshowFragment page = pages.valueAt(i);
            // setTextAlpha needs the page's view. Pages without one are skipped.
            if (page.created) {
                page.setTextAlpha(overlayVisible ? 1F : 0F);
            }
        }
    }
}
