/*
 * Callback that receives the archive adapter item the user tapped.
 */
package se.synenia.media.reader.screens.archive.adapter.viewholder.listeners;

import se.synenia.media.reader.screens.archive.adapter.items.ArchiveAdapterItem;

public interface ItemClickListener {

    void onClick(ArchiveAdapterItem item);

}
