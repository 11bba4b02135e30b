/*
 * Callback interface with three hooks: markers for spread start and end, plus a report carrying a
 * spread, a page and its media.
 */
package se.synenia.media.reader.replica;

import se.synenia.media.reader.model.Media;
import se.synenia.media.reader.model.ReplicaPage;
import se.synenia.media.reader.model.ReplicaSpread;

public interface ReplicaPageCallback {

    void onNewSpread();

    void onMedia(ReplicaSpread spread, ReplicaPage page, Media media);

    void onEndSpread();

}
