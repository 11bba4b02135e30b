/*
 * Contract for objects that accept a Runnable and arrange for it to run.
 */
package se.synenia.media.reader.net.apiRequestHandle;

public interface RequestHandlerInterface {
    void postRequest(Runnable action);
}
