package se.synenia.tts;

/**
 * Where a speech engine writes its trace.
 */
public interface Logger {
	void log(String message);
}
