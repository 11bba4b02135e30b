/*
 * Retry row; every instance returns the same fixed id.
 */
package se.synenia.media.reader.screens.archive.adapter.items;

public class RetryArchiveItem implements ArchiveAdapterItem {
    @Override
    public long getId() {
        return 129994;
    }
}
