package se.synenia.media.reader.screens.replicaoverview.effect;

/**
 * One-shot request to show an error message.
 */
public class ErrorMessageEffect {

    public final String message;

    /**
     * The text is kept exactly as passed, and null is not checked here.
     */
    public ErrorMessageEffect(String message) {
        this.message = message;
    }

}
