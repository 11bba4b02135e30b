/*
 * Describes a voice by name and language and links it to its Tts.
 */
package se.synenia.tts;

import java.util.Locale;

public interface TtsVoice {
	@Override
	boolean equals(Object o);
	Locale getLanguage();
	String getName();
	Tts getTts();
	@Override
	String toString();
}
