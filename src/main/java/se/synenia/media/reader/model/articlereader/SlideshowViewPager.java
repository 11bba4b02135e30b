package se.synenia.media.reader.model.articlereader;

import android.content.Context;

import androidx.viewpager.widget.ViewPager;

/**
 * Pager of an article's inline media gallery. The reader pager around it leaves horizontal swipes
 * to it when it has more than one page.
 */
public class SlideshowViewPager extends ViewPager {

    /**
     * Only this constructor exists, so the pager cannot be inflated from an XML layout.
     */
    public SlideshowViewPager(Context context) {
        super(context);
    }
}
