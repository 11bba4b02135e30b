/*
 * Routes a Runnable either to a flavor-specific handler or to a shared default thread-pool
 * handler.
 */
package se.synenia.media.reader.net.apiRequestHandle;

import se.synenia.media.reader.FlavorConfig;

public class ApiRequestHandler {
    private static final StandardApiRequestHandler standardHandler = new StandardApiRequestHandler();

    public static void postRequest(Runnable action) {
        // The custom handler is looked up on every call. When it is null, the single static
        // standard handler is used instead.
        RequestHandlerInterface customApiHandler = FlavorConfig.getCustomApiHandler();
        if (customApiHandler != null) {
            customApiHandler.postRequest(action);
        } else {
            standardHandler.postRequest(action);
        }
    }
}
