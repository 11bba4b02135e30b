package se.synenia.media.reader.screens.archive.adapter.items;

/**
 * Item shown in the archive adapter, identified by a stable id
 */
public interface ArchiveAdapterItem {
    /**
     * Each subtype mixes a distinct constant into its id so items of different kinds are unlikely
     * to collide.
     */
    long getId();
}
