/*
 * Builds the fixed list of main tabs for a ViewPager2 and creates each tab's fragment when the
 * pager asks for a position. Each tab pairs a stable ID with a factory, and list order decides
 * positions. Callers therefore map IDs to positions with getPositionFromId instead of assuming
 * them.
 */
package se.synenia.media.reader.screens.startpage.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.fragment.WebFragment;
import se.synenia.media.reader.screens.archive.ArchiveFragment;
import se.synenia.media.reader.screens.mycontent.MyContentFragment;
import se.synenia.media.reader.screens.settings.SettingsFragment;
import se.synenia.media.reader.screens.startpage.StartPageFragment;

public class StartPageAdapter extends FragmentStateAdapter {

    /**
     * IDs stay the same whether or not the custom tab exists; positions do not.
     */
    public static final long ID_START_PAGE = 1L;
    public static final long ID_ARCHIVE = 2L;
    public static final long ID_MY_CONTENT = 3L;
    public static final long ID_CUSTOM = 4L;
    public static final long ID_SETTINGS = 5L;

    private final List<TabPageItem> items;

    public StartPageAdapter(FragmentActivity fragmentActivity, boolean useCustom) {
        super(fragmentActivity);

        List<TabPageItem> entries = new ArrayList<>();

        // Base fragments
        entries.add(new TabPageItem(ID_START_PAGE, StartPageFragment::newInstance));
        entries.add(new TabPageItem(ID_ARCHIVE, ArchiveFragment::newInstance));
        entries.add(new TabPageItem(ID_MY_CONTENT, MyContentFragment::new));

        // Optional
        if (useCustom) {
            entries.add(new TabPageItem(ID_CUSTOM, WebFragment::new));
        }

        entries.add(new TabPageItem(ID_SETTINGS, SettingsFragment::new));

        this.items = entries;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // A position outside the list falls back to a new start page fragment instead of failing.
        if (position >= 0 && position < items.size()) {
            return items.get(position).fragmentCreator.create();
        }

        return StartPageFragment.newInstance();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Linear search over the tabs. An ID that is not present, such as ID_CUSTOM when useCustom is
     * false, yields 0, the start page.
     */
    public int getPositionFromId(long id) {
        for (int i = 0; i < items.size(); i++) {
            TabPageItem item = items.get(i);
            if (item.id == id) {
                return i;
            }
        }

        return 0;
    }

    public static class TabPageItem {

        public final long id;
        public final FragmentFactory fragmentCreator;

        public TabPageItem(long id, FragmentFactory fragmentCreator) {
            this.id = id;
            this.fragmentCreator = fragmentCreator;
        }
    }
}
