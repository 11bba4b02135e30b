/*
 * Holds a map from title id strings to selection flags plus a flag marking all titles as selected;
 * the private constructor leaves the two factories as the only way to create it.
 */
package se.synenia.media.reader.archivefiltermanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArchiveFilterTitles {

    private final boolean allTitlesSelected;
    private final Map<String, Boolean> archiveFilterTitles;

    private ArchiveFilterTitles(boolean allTitlesSelected, Map<String, Boolean> archiveFilterTitles) {
        this.allTitlesSelected = allTitlesSelected;
        this.archiveFilterTitles = archiveFilterTitles;
    }

    public static ArchiveFilterTitles allTitlesSelected(Map<String, Boolean> archiveFilterTitles) {
        return new ArchiveFilterTitles(true, archiveFilterTitles);
    }

    public static ArchiveFilterTitles someTitlesSelected(Map<String, Boolean> archiveFilterTitles) {
        return new ArchiveFilterTitles(false, archiveFilterTitles);
    }

    /**
     * Get all titles
     */
    public Map<String, Boolean> getArchiveFilterTitles() {
        // Returns a copy, so changes to the result do not reach this object's map.
        return new HashMap<>(archiveFilterTitles);
    }

    /**
     * Get enabled or all titles as list
     */
    public List<Integer> getEnabledTitles() {
        // Keys go through Integer.decode, so they must be numeric strings. When all are selected
        // every key is included whatever its value. Example: {"1":false, "2":true} gives [1,2] if
        // all are selected, else [2]; order follows HashMap iteration.
        List<Integer> enabledTitles = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : archiveFilterTitles.entrySet()) {
            if (entry.getValue() || allTitlesSelected) {
                enabledTitles.add(Integer.decode(entry.getKey()));
            }
        }

        return enabledTitles;
    }

    public boolean isAllTitlesSelected() {
        return allTitlesSelected;
    }
}
