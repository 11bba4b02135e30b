/*
 * Maps each Logger level onto android.util.Log: debug goes to Log.d, warn and log go to Log.w, and
 * error goes to Log.e.
 */
package unnamed;

import android.util.Log;

/**
 * Writes to logcat through android.util.Log.
 */
public class DefaultLogger implements Logger {

    @Override
    public void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    @Override
    public void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    @Override
    public void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    @Override
    public void log(String tag, String msg, Throwable t) {
        // Handled failures go out at warning level, together with the throwable's stack trace.
        Log.w(tag, msg, t);
    }
}
