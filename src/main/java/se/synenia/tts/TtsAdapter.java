/*
 * Callbacks a speech engine uses to reach its host: the Android Context, stored voice and engine
 * package choices, speech rate and pitch, debug logging, a progress status with min and max
 * bounds, and a download that runs a Runnable when done.
 */
package se.synenia.tts;

import android.content.Context;

public interface TtsAdapter {
	long onUnspokenUtterance(String ttsText);
	Context getContext();
	void debugLog(String message);
	String getSelectedVoice();
	void setSelectedVoice(String voice);
	String getSelectedTtsPackage();
	void setSelectedTtsPackage(String packageName);
	String getAcapelaVoicePath();
	void downloadExpansionFile(Runnable whenDone);
	float getSpeechRate();
	float getSpeechPitch();
	void setProgressStatus(String statusMessage, long min, long max);
	void hideProgressStatus();
}
