/*
 * Contract for asynchronously deciding whether to show a rating dialog, and for noting when it was
 * shown.
 */
package se.synenia.media.reader.ratingsmanger;

import io.reactivex.rxjava3.core.Observable;

public interface RatingsManager {
    Observable<Boolean> shouldShowRatingsDialog();
    void userMaybeRatedApp();
}
