package se.synenia.media.reader.ratingsmanger;

import unnamed.ng0;

/**
 * Decides whether to ask the user for a rating and records when that prompt was last acted on.
 */
public interface RatingsManager {
    ng0<Boolean> shouldShowRatingsDialog();
    void userMaybeRatedApp();
}
