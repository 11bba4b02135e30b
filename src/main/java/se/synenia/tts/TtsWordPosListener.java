package se.synenia.tts;

/**
 * Called outside TtsService's lock, and only while a text is speaking.
 */
public interface TtsWordPosListener {
	/**
	 * The word being spoken, as character positions in the text that was passed to speak.
	 */
	void onWordPos(int charStart, int charEnd);
}
