package se.synenia.tts;

/**
 * File access of the audio players.
 */
public interface FileManager {
	/**
	 * Extracts the file at path (a file inside a zip) to a temporary file and returns the temporary
	 * file's path, or an empty string when it could not be extracted.
	 */
	String extractToTempFile(String path);
	boolean fileExists(String path);
}
