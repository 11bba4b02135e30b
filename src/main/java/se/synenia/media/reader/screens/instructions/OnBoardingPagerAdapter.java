/*
 * Supplies the pages of the introduction pager from a fixed list of seven factories built in the
 * constructor. The pager calls getCount for the page total and getItem when it needs a fragment
 * for a position, and getItem asks that position's factory for a new fragment. Six factories
 * always produce the same page from three resource ids. The last one decides at creation time,
 * from the offline app configuration, whether to show a search page or an offline-reading page.
 */
package se.synenia.media.reader.screens.instructions;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.R;
import se.synenia.media.reader.appconfigurationmanager.AppConfigurationManager;
import se.synenia.media.reader.fragment.OnBoardingPageFragment;
import se.synenia.media.reader.model.AppConfig;

public class OnBoardingPagerAdapter extends FragmentPagerAdapter {

    /**
     * Creates a new page fragment on each call, so a page is built only when the pager asks for
     * it.
     */
    public interface FragmentFactory {
        Fragment createFragment();
    }

    /**
     * Holds the title string, image and description string ids of one fixed page and passes them
     * to OnBoardingPageFragment.
     */
    public static class SimpleIntroFragmentFactory implements FragmentFactory {
        private final int titleRes;
        private final int drawableRes;
        private final int descriptionRes;

        public SimpleIntroFragmentFactory(final int titleRes, final int drawableRes, final int descriptionRes) {
            super();
            this.titleRes = titleRes;
            this.drawableRes = drawableRes;
            this.descriptionRes = descriptionRes;
        }

        @Override public Fragment createFragment() {
            return new OnBoardingPageFragment(titleRes, drawableRes, descriptionRes);
        }
    }

    /**
     * The constructor is private yet reachable from createIntroFactories, because both belong to
     * the same top-level class.
     */
    public static class SearchIntroFragmentFactory implements FragmentFactory {
        private SearchIntroFragmentFactory() {
            super();
        }
        @Override public Fragment createFragment() {
            final AppConfig appConfig = AppConfigurationManager.getInstance().fetchOffline();
            // A null configuration, or one without issue search, falls back to the offline-reading
            // page.
            if (appConfig != null && appConfig.isAppHasIssueSearch()) {
                return new OnBoardingPageFragment(R.string.help_title_search, R.drawable.help_search, R.string.help_description_search);
            } else {
                return new OnBoardingPageFragment(R.string.help_title_available_offline, R.drawable.help_saved_offline, R.string.help_description_available_offline);
            }
        }
    }

    /**
     * Built once in the constructor; its order is the page order and its size is the page count.
     */
    private final List<FragmentFactory> introSlideFactories;

    private List<FragmentFactory> createIntroFactories() {
        final List<FragmentFactory> introSlides = new ArrayList<>();
        introSlides.add(new SimpleIntroFragmentFactory(R.string.help_title_login, R.drawable.help_log_in, R.string.help_description_login));
        introSlides.add(new SimpleIntroFragmentFactory(R.string.help_title_replica_navigation, R.drawable.help_navigate_paper_view, R.string.help_description_replica_navigation));
        introSlides.add(new SimpleIntroFragmentFactory(R.string.help_title_replica_overview, R.drawable.help_overview_paper_view, R.string.help_description_replica_overview));
        introSlides.add(new SimpleIntroFragmentFactory(R.string.help_title_adapted_reading, R.drawable.help_adapted_reading, R.string.help_description_adapted_reading));
        introSlides.add(new SimpleIntroFragmentFactory(R.string.help_title_text_settings, R.drawable.help_text_settings, R.string.help_description_text_settings));
        introSlides.add(new SimpleIntroFragmentFactory(R.string.help_title_article_list, R.drawable.help_article_list, R.string.help_description_article_list));
        // Always last, so the search or offline page is page index 6 of 0 to 6.
        introSlides.add(new SearchIntroFragmentFactory());

        return introSlides;
    }

    public OnBoardingPagerAdapter(FragmentManager fragmentManager) {
        // With this behavior only the current page fragment reaches RESUMED; the other created
        // pages stop at STARTED.
        super(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        introSlideFactories = createIntroFactories();
    }

    @Override
    public int getCount() {
        return introSlideFactories.size();
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when its fragment manager has no fragment for the
        // position yet; a position outside 0 to getCount minus 1 makes List.get throw.
        return introSlideFactories.get(position).createFragment();
    }


}
