package se.synenia.tts;

import java.util.Locale;

import unnamed.rj1;

public interface Tts {
	String getId();
	TtsVoice[] getVoices();
	boolean isSpeaking();
	/**
	 * The rj1 text is turned into the string passed to speak. toDisplayIndex maps an index i back
	 * into the same rj1 text.
	 */
	String getTtsString(rj1 text);
	void setLanguage(Locale locale);
	void setPitch(float pitch);
	void setSpeechRate(float speechRate);
	void setVoice(String voiceName, boolean showProgressBar);
	void shutdown();
	void speak(String text, int contextId);
	void setTextStartListener(TtsTextStartListener listener);
	void setTextEndListener(TtsTextEndListener listener);
	void setWordPosListener(TtsWordPosListener listener);
	int toDisplayIndex(rj1 text, int i);
}
