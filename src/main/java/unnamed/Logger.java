package unnamed;

/**
 * Log sink used by the app's managers and APIs. Implementations only log, they never throw.
 */
public interface Logger {

    void debug(String tag, String msg);

    void warn(String tag, String msg);

    /**
     * For failures that are not handled. log takes the handled ones.
     */
    void error(String tag, String msg, Throwable t);

    /**
     * A failure that is handled and not fatal.
     */
    void log(String tag, String msg, Throwable t);
}
