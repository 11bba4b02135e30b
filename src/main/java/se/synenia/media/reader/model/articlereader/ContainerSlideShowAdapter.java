/*
 * Feeds a ViewPager one page per DocumentFragment, and each page is that fragment's own view. A
 * page's view is added to the pager container when the pager asks for it and removed when the
 * pager drops it. The public views list mirrors the pages that are currently instantiated.
 */
package se.synenia.media.reader.model.articlereader;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import androidx.viewpager.widget.PagerAdapter;

public class ContainerSlideShowAdapter
        extends PagerAdapter {

    public List<View> views = new ArrayList<View>();
    private Context context;
    private List<DocumentFragment> fragments;

    public ContainerSlideShowAdapter(Context context, List<DocumentFragment> fragments) {
        this.context = context;
        this.fragments = fragments;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view that instantiateItem returned, so it can be cast back, detached
        // and dropped from the tracked list.
        final View view = (View) object;
        container.removeView(view);
        this.views.remove(view);
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The view itself is returned as the page key, which is why isViewFromObject can compare
        // by identity.
        final View view = ((DocumentFragment) this.fragments.get(position)).getView(this.context);
        container.addView(view);
        this.views.add(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
