/*
 * Checked exception that carries only a message string and no cause.
 */
package se.synenia.media.reader.model;

public class JsonInputException extends Exception {
    public JsonInputException(String message) {
        super(message);
    }
}
