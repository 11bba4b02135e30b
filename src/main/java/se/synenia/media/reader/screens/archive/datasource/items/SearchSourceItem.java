package se.synenia.media.reader.screens.archive.datasource.items;

/**
 * An item loaded by an archive data source: an issue, an article hit or a replica hit.
 */
public interface SearchSourceItem {
}
