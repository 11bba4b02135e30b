package se.synenia.media.reader.archivefiltermanager;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import se.synenia.media.reader.AppTestCase;
import se.synenia.media.reader.titlemanager.TitleManagerImpl;
import se.synenia.media.reader.utils.Preferences;

public class ArchiveFilterManagerImplTest extends AppTestCase {

    @Test
    public void titleFilterFollowsThePreselectedTitlesUntilOneIsStored() {
        // The filter is built from the loaded titles, so they must be loaded first.
        TitleManagerImpl.getInstance().loadTitles().blockingFirst();
        ArchiveFilterManagerImpl manager = new ArchiveFilterManagerImpl();
        // Both titles of the server are preselected in the archive, which counts as all titles.
        ArchiveFilterTitles filter = manager.getArchiveFilterTitles();
        assertEquals(true, filter.isAllTitlesSelected());
        assertEquals(Map.of("1", true, "2", true), filter.getArchiveFilterTitles());

        // A stored title that is no longer in the archive is left out.
        Preferences.setArchiveFilterTitles(Set.of("2", "9"));
        filter = manager.getArchiveFilterTitles();
        assertEquals(false, filter.isAllTitlesSelected());
        assertEquals(Map.of("1", false, "2", true), filter.getArchiveFilterTitles());

        // All titles are stored as none, and read back as all.
        manager.setArchiveFilterTitles(ArchiveFilterTitles.allTitlesSelected(Map.of("1", true, "2", false)));
        assertEquals(Collections.emptySet(), Preferences.getArchiveFilterTitles());
        List<Integer> enabled = new ArrayList<>(manager.getArchiveFilterTitles().getEnabledTitles());
        // Sorted so the assertion does not depend on the order the enabled titles come in.
        Collections.sort(enabled);
        assertEquals(Arrays.asList(1, 2), enabled);
    }
}
