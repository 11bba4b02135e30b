package se.synenia.tts;

/**
 * Called outside TtsService's lock, for every end the engine reports.
 */
public interface TtsTextEndListener {
	/**
	 * utteranceId is the id that TtsService.speak returned for the text.
	 */
	void onTextEnd(String utterance, int utteranceId, boolean isInterrupted);
}
