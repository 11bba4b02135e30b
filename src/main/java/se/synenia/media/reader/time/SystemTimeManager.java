package se.synenia.media.reader.time;

/**
 * TimeManager that reads the system clock.
 */
public class SystemTimeManager implements TimeManager {

    @Override
    public long getCurrentUnixTimestamp() {
        // Integer division drops the milliseconds, for example 1699999999999 ms gives 1699999999
        // s.
        return System.currentTimeMillis() / 1000L;
    }
}
