/*
 * A one-method callback that receives an utterance string and its int id.
 */
package se.synenia.tts;

public interface TtsTextStartListener {
	void onTextStart(String utterance, int utteranceId);
}
