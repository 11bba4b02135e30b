package se.synenia.media.reader.event.error;

/**
 * An error reported by a class (mSender) with its reason (an ErrorReason of that class), a message
 * that may be null and the throwable behind it.
 */
public class CriticalErrorEvent {
    public final Class<?> mSender;
    public final Enum<?> mReason;
    public final String mMessage;
    public final Throwable mThrowable;

    /**
     * reason is typed as any enum, so check sender before treating it as that class's ErrorReason.
     */
    public CriticalErrorEvent(Class<?> sender, Enum<?> reason, String message, Throwable throwable) {
        mSender = sender;
        mReason = reason;
        mMessage = message;
        mThrowable = throwable;
    }
}
