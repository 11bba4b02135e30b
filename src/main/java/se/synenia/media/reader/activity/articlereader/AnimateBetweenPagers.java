/*
 * Cross-fades two view pagers from one animated value: at 0 only the first pager is shown, and at
 * 1 only the second. Each update sets alpha and scale on both pagers and slides the first one
 * down. The end callback hides the pager that has fully faded and passes its visibility to its
 * current fragment.
 */
package se.synenia.media.reader.activity.articlereader;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import se.synenia.media.reader.adapter.FragmentPager;
import se.synenia.media.reader.utils.AnimatedValue;
import se.synenia.media.reader.utils.MathUtils;

public class AnimateBetweenPagers extends AnimatedValue {
    private ViewPager viewPager = null;
    private ViewPager secondPager = null;

    public AnimateBetweenPagers(ViewPager viewPager, ViewPager secondPager) {
        this.viewPager = viewPager;
        this.secondPager = secondPager;
    }

    @Override
    public void onEnd(float value) {
        // Maps the value to the range 0 to 255. A value of 1 gives 0, so the first pager is gone.
        // A value of 0 gives 256, which is clamped to 255, so the second pager is gone. A value of
        // 0.5 gives 128, and both pagers stay visible.
        float first = MathUtils.clamp((1f - value) * 256, 0f, 255f).floatValue();
        float second = 255 - first;

        boolean firstVisible = first > 0;
        boolean secondVisible = second > 0;

        viewPager.setVisibility(firstVisible ? View.VISIBLE : View.GONE);
        secondPager.setVisibility(secondVisible ? View.VISIBLE : View.GONE);

        FragmentPager fragmentPager = (FragmentPager) viewPager.getAdapter();
        if (fragmentPager != null) {
            fragmentPager.getFragment(viewPager.getCurrentItem()).setUserVisibleHint(firstVisible);
        }
        fragmentPager = (FragmentPager) secondPager.getAdapter();
        if (fragmentPager != null) {
            fragmentPager.getFragment(secondPager.getCurrentItem()).setUserVisibleHint(secondVisible);
        }
    }

    @Override
    public void onValueUpdated(float value) {
        float invertedValue = 1f - value;
        // At value 0 the first pager is full size with no offset. At value 1 it is scaled to 0.8
        // and moved down by 0.8 of its height, while the second pager grows from 0.8 to 1.
        float scale = (float) MathUtils.lerp(0.8, 1, invertedValue);
        float translationY = (float) MathUtils.lerp(0.8 * viewPager.getHeight(), 0, invertedValue);

        float scale2 = (float) MathUtils.lerp(0.8, 1, value);

        viewPager.setVisibility(View.VISIBLE);
        secondPager.setVisibility(View.VISIBLE);

        viewPager.setAlpha(invertedValue);
        viewPager.setScaleX(scale);
        viewPager.setScaleY(scale);
        viewPager.setTranslationY(translationY);

        secondPager.setAlpha(value);
        secondPager.setScaleX(scale2);
        secondPager.setScaleY(scale2);
    }
}
