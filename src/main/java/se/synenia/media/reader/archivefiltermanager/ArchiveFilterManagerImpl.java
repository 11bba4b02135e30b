/*
 * Builds and saves the archive title filter from the title cache and Preferences, using decimal
 * strings of Title.getId() as keys. An empty title set means all titles, so reading turns an empty
 * set into an all-true map flagged as all selected, and saving writes an empty set when all are
 * selected. When the user has stored no filter, titles marked preselected in the cache are used
 * instead.
 */
package se.synenia.media.reader.archivefiltermanager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import se.synenia.media.reader.database.TitleCache;
import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.utils.Preferences;

public class ArchiveFilterManagerImpl implements ArchiveFilterManager {

    public ArchiveFilterManagerImpl() {
    }

    /**
     * Overwrites every value of the passed map in place and then returns a HashMap copy, so the
     * caller's map is changed as well.
     */
    private Map<String, Boolean> copyAndSetEnabledAllTitles(Map<String, Boolean> titles, boolean isEnabled) {
        for (Map.Entry<String, Boolean> entry : titles.entrySet()) {
            entry.setValue(isEnabled);
        }

        return new HashMap<>(titles);
    }

    /**
     * Collects ids of every cached title visible in the archive; a null cache yields an empty set.
     */
    private Set<String> getArchiveTitles() {
        Set<String> archiveTitles = new HashSet<>();
        Map<Integer, Title> titles = TitleCache.getTitles();
        Collection<Title> titleList = titles != null ? titles.values() : new ArrayList<>();
        for (Title title : titleList) {
            if (title.isVisibleInArchive()) {
                archiveTitles.add(String.valueOf(title.getId()));
            }
        }
        return archiveTitles;
    }

    /**
     * If all titles are selected as preselected its the same as selecting no titles.
     */
    private Set<String> getPreselectedArchiveTitles() {
        Set<String> selectedTitles = new HashSet<>();
        Map<Integer, Title> titles = TitleCache.getTitles();
        Collection<Title> titleList = titles != null ? titles.values() : new ArrayList<>();
        for (Title title : titleList) {
            if (title.isVisibleInArchive() && title.getPreselectedInArchive()) {
                selectedTitles.add(String.valueOf(title.getId()));
            }
        }

        // Example: visible ids {1,2}, both preselected, gives {}, which the caller reads as all
        // selected; no preselected title also gives {} and the same result.
        if (selectedTitles.equals(getArchiveTitles())) {
            return new HashSet<>();
        }

        return selectedTitles;
    }

    @Override
    public ArchiveFilterTitles getArchiveFilterTitles() {

        // 1. If no filter set, use preselected titles
        Set<String> selectedTitles;
        if (!Preferences.hasArchiveFilterTitles()) {
            selectedTitles = getPreselectedArchiveTitles();
        } else {
            selectedTitles = Preferences.getArchiveFilterTitles();
        }

        // 2. Generate the map
        boolean allTitlesSelected = selectedTitles.isEmpty();
        Set<String> allArchiveTitles = getArchiveTitles();
        Map<String, Boolean> archiveTitles = new HashMap<>();
        // Example: archive {1,2,3} and selected {2} give {1:false, 2:true, 3:false}, returned as
        // some selected.
        for (String titleId : allArchiveTitles) {
            boolean isSelected = selectedTitles.contains(titleId);
            archiveTitles.put(titleId, isSelected);
        }

        // 3. If all selected, set all entries to true
        if (allTitlesSelected) {
            archiveTitles = copyAndSetEnabledAllTitles(archiveTitles, true);
            return ArchiveFilterTitles.allTitlesSelected(archiveTitles);
        }

        return ArchiveFilterTitles.someTitlesSelected(archiveTitles);
    }

    @Override
    public void resetIssueFilters() {
        Preferences.resetIssueFilters();
    }

    @Override
    public void setArchiveFilterTitles(ArchiveFilterTitles filterTitles) {
        Set<String> enabledTitles = new HashSet<>();
        for (Map.Entry<String, Boolean> entry : filterTitles.getArchiveFilterTitles().entrySet()) {
            if (entry.getValue()) {
                String id = entry.getKey();
                enabledTitles.add(id);
            }
        }

        // The empty set written here is read back as all selected by getArchiveFilterTitles; if no
        // entry is true, enabledTitles is empty too and reads back the same way.
        if (filterTitles.isAllTitlesSelected()) {
            Preferences.setArchiveFilterTitles(new HashSet<>());
        } else {
            Preferences.setArchiveFilterTitles(enabledTitles);
        }
    }
}
