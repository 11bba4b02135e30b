/*
 * Narrows lists of issues and titles for display. filterIssues picks issues by a read, download or
 * purchase status chosen by the caller. filterTitles keeps titles that are visible in the archive
 * and not switched off in the stored archive filter map. Neither method changes the list it is
 * given.
 */
package se.synenia.media.reader.issuefilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.archivefiltermanager.ArchiveFilterManagerImpl;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.utils.Preferences;

public class IssueFilter {

    /**
     * Switches on the filter, so a null filter throws NullPointerException. For BOUGHT, the app
     * config decides: with products it keeps purchased issues, and without products it behaves
     * like DOWNLOADED and keeps issues available offline. Any other value returns the input list
     * itself rather than a copy.
     */
    public static List<IssueInfo> filterIssues(List<IssueInfo> issues, Preferences.StatusFilter statusFilter) {
        List<IssueInfo> filteredIssue = new ArrayList<>();
        switch (statusFilter) {
            case BOUGHT:
                if  (SyneniaReaderApplication.getAppConfig().hasProducts()) {
                    for (IssueInfo issue : issues) {
                        if (issue.isPurchased()) {
                            filteredIssue.add(issue);
                        }
                    }
                } else {
                    for (IssueInfo issue : issues) {
                        if (issue.isAvailableOffline()) {
                            filteredIssue.add(issue);
                        }
                    }
                }
                return filteredIssue;
            case DOWNLOADED:
                for (IssueInfo issue : issues) {
                    if (issue.isAvailableOffline()) {
                        filteredIssue.add(issue);
                    }
                }
                return filteredIssue;
            case READ:
                for (IssueInfo issue : issues) {
                    if (issue.isRead()) {
                        filteredIssue.add(issue);
                    }
                }
                return filteredIssue;
            case UNREAD:
                for (IssueInfo issue : issues) {
                    if (!issue.isRead()) {
                        filteredIssue.add(issue);
                    }
                }
                return filteredIssue;
            default:
                return issues;
        }
    }

    public static List<Title> filterTitles(List<Title> titles) {
        // Map keys are title ids as strings. A missing key (null) or true keeps the title, and
        // false drops it. For example, with {"7": false}, title 7 is dropped while a visible title
        // 8 with no entry is kept.
        Map<String, Boolean> archiveFilterTitles = new ArchiveFilterManagerImpl().getArchiveFilterTitles().getArchiveFilterTitles();

        List<Title> filteredTitles = new ArrayList<>();
        for (Title title : titles) {
            Boolean filterEnabled = archiveFilterTitles.get(String.valueOf(title.getId()));
            if ( (filterEnabled == null || filterEnabled) && title.isVisibleInArchive()) {
                filteredTitles.add(title);
            }
        }
        return filteredTitles;
    }
}
