package se.synenia.media.reader.archivefiltermanager;

/**
 * Keeps the archive's title filter and resets the issue filters.
 */
public interface ArchiveFilterManager {
    ArchiveFilterTitles getArchiveFilterTitles();

    void setArchiveFilterTitles(ArchiveFilterTitles filterTitles);

    /**
     * A separate entry point from setArchiveFilterTitles.
     */
    void resetIssueFilters();
}
