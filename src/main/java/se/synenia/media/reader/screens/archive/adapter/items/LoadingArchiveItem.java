/*
 * Row for a loading indicator; every instance has the same fixed id.
 */
package se.synenia.media.reader.screens.archive.adapter.items;

public class LoadingArchiveItem implements ArchiveAdapterItem {
    @Override
    public long getId() {
        return 81_331;
    }
}
