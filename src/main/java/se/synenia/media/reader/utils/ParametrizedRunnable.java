package se.synenia.media.reader.utils;

/**
 * A Runnable that can be run with an argument, which run() then reads through getArgs().
 */
public abstract class ParametrizedRunnable<T> implements Runnable {
    private T args = null;

    /**
     * Keeps the argument and runs.
     */
    public void run(T args) {
        // The argument stays set after run returns, so a later plain run() still sees it.
        this.args = args;
        run();
    }

    public T getArgs() {
        return args;
    }

    /**
     * False when run without an argument or with null.
     */
    public boolean hasArgs() {
        return args != null;
    }
}
