package se.synenia.media.reader.screens.mycontent;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;

import se.synenia.media.reader.model.InsertIssue;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.utils.ArrayUtils;

/**
 * Static helper that orders downloaded issues for the my-content list.
 */
public class MyContentIssueInfoSorter {

    private MyContentIssueInfoSorter() {
    }

    /**
     * Maps each download date to the insert identifiers of an issue downloaded at that date. If
     * two issues with inserts share a date, the later one in the list replaces the earlier.
     */
    private static Map<DateTime, List<IssueIdentifier>> mapInsertIssues(List<IssueInfo> issues) {
        Map<DateTime, List<IssueIdentifier>> insertIssues = new HashMap<>();
        for (IssueInfo issue : issues) {
            List<InsertIssue> insertAndIssue = issue.getInsertIssues();
            if (!insertAndIssue.isEmpty()) {
                insertIssues.put(issue.getDownloadedDate(), ArrayUtils.convert(insertAndIssue, InsertIssue::getIssueIdentifier));
            }
        }

        return insertIssues;
    }

    /**
     * Sort issue infos in descending order of download date, and if download date is the same:
     * first issue with inserts, and then the insert issues themselves.
     *
     * @param issues to sort on download date
     *
     * @return same object as parameter with its elements sorted
     */
    public static List<IssueInfo> sortIssuesOnDownloadDate(List<IssueInfo> issues) {
        Map<DateTime, List<IssueIdentifier>> insertIssues = mapInsertIssues(issues);

        // Sort in reverse order of download date.
        Collections.sort(issues, (o1, o2) -> {
            if (o1 == o2) return 0;
            // Null entries and null download dates sort to the top.
            if (o1 == null) return -1;
            if (o2 == null) return 1;

            DateTime downloadDate1 = o1.getDownloadedDate();
            DateTime downloadDate2 = o2.getDownloadedDate();

            // Null download date to the top
            if (downloadDate1 == null) return -1;
            if (downloadDate2 == null) return 1;

            if (Objects.equals(downloadDate1, downloadDate2)) {
                List<IssueIdentifier> insertIssueIdentifiers = insertIssues.get(downloadDate1);
                if (insertIssueIdentifiers == null) insertIssueIdentifiers = Collections.emptyList();
                // An identifier that is not in the list gets -1, so the parent issue (not an
                // insert of itself) sorts before its inserts, and inserts keep their listed order.
                int o1IndexInList = insertIssueIdentifiers.indexOf(o1.getIdentifier());
                int o2IndexInList = insertIssueIdentifiers.indexOf(o2.getIdentifier());

                return o1IndexInList - o2IndexInList;
            } else {
                // Negated so that newer downloads come first.
                return -downloadDate1.compareTo(downloadDate2);
            }
        });

        return issues;
    }
}
