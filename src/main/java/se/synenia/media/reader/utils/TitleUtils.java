/*
 * Sorts a list of titles in place, ascending by sort order, with ties broken by name in String
 * natural order; for example, sort orders 2 and 1 put the 1 first.
 */
package se.synenia.media.reader.utils;

import java.util.Collections;
import java.util.List;

import se.synenia.media.reader.model.Title;

public class TitleUtils {

    private TitleUtils() {
        // Util class, only static methods
    }

    public static void sortTitles(List<Title> titles) {
        Collections.sort(titles, (leftTitle, rightTitle) -> {
            int result = leftTitle.getSortOrder() - rightTitle.getSortOrder();
            if (result != 0) {
                return result;
            }
            return leftTitle.getName().compareTo(rightTitle.getName());
        });
    }
}
