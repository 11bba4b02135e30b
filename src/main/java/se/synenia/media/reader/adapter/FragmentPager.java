package se.synenia.media.reader.adapter;

import se.synenia.media.reader.fragment.BaseFragment;

/**
 * A pager adapter that can hand out the fragment it currently holds for a position, or null when
 * that position has no fragment.
 */
public interface FragmentPager {
    /**
     * Callers must check the result for null before using it.
     */
    BaseFragment getFragment(int position);
}
