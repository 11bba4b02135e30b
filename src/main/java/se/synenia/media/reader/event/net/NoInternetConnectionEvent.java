package se.synenia.media.reader.event.net;

import se.synenia.media.reader.utils.ConnectivityUtils;

/**
 * Posted when a request could not reach the server, with the likely cause.
 */
public class NoInternetConnectionEvent {

    public enum Cause {
        NO_INTERNET_CONNECTION, UNREACHABLE_SERVER
    }

    public final Cause cause;

    /**
     * Private, so every event gets its cause from one of the two factories.
     */
    private NoInternetConnectionEvent(Cause cause) {
        this.cause = cause;
    }

    public static NoInternetConnectionEvent unreachableServer() {
        return new NoInternetConnectionEvent(Cause.UNREACHABLE_SERVER);
    }

    /**
     * With a network connection the server itself is taken as unreachable; without one the
     * connection is the cause.
     */
    public static NoInternetConnectionEvent autoDetermineCause() {
        // Connectivity is read when the event is built, so the cause reflects that moment, not
        // when it is received.
        return new NoInternetConnectionEvent(ConnectivityUtils.isConnectedToInternet()
                ? Cause.UNREACHABLE_SERVER : Cause.NO_INTERNET_CONNECTION);
    }
}
