package se.synenia.tts;

import java.util.Locale;

import unnamed.TtsText;

public interface Tts {
	String getId();
	TtsVoice[] getVoices();
	boolean isSpeaking();
	/**
	 * The TtsText is turned into the string passed to speak. toDisplayIndex maps an index i back
	 * into the same TtsText.
	 */
	String getTtsString(TtsText text);
	void setLanguage(Locale locale);
	void setPitch(float pitch);
	void setSpeechRate(float speechRate);
	void setVoice(String voiceName, boolean showProgressBar);
	void shutdown();
	void speak(String text, int contextId);
	void setTextStartListener(TtsTextStartListener listener);
	void setTextEndListener(TtsTextEndListener listener);
	void setWordPosListener(TtsWordPosListener listener);
	int toDisplayIndex(TtsText text, int i);
}
