/*
 * Callback that receives the media found on one numbered page.
 */
package se.synenia.media.reader.service;

import java.util.List;

import se.synenia.media.reader.model.Media;

public interface OnPageMediaListener {
    void onPageMedia(int pageNbr, List<Media> media);
}
