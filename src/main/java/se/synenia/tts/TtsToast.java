/*
 * Describes one spoken message for the TTS service: its text, resolved from a string resource
 * (optionally formatted) or given directly, an optional prefix sound id, opaque user data, a
 * hard-interrupt flag and a play-when-disabled option. The post helpers hand the event to the
 * service's postToast and return at once. The send helpers hand it to sendToast and block the
 * caller on a semaphore until release() is called or ten seconds pass. release() marks the event
 * finished: it runs any done callback on the main thread and wakes a blocked sender. Interrupt
 * variants differ only in setting the hard-interrupt flag.
 */
package se.synenia.tts;

import android.os.Handler;
import android.os.Looper;

import java.security.InvalidParameterException;
import java.util.concurrent.Semaphore;

// The events inserted into the Tts Event Queue.
//
public class TtsToast {

	private final Object mUserData;
	private final String mUtterance;
	private boolean mPlayWhenDisabled = false;
	private final int mPrefixSoundResourceId;

	public final boolean mHardInterrupt;
	/**
	 * Created only by send(); for posted events it stays null, so release() has no one to wake.
	 */
	private Semaphore semaphore = null;
	/**
	 * Set by post(String, Runnable) or setOnDoneCallback and run by release() on the main looper.
	 */
	private Runnable onDoneCallback = null;

	// Constructors
	public TtsToast(boolean hardInterrupt, int resId) {
		this(hardInterrupt, 0, resId);
	}

	/**
	 * Resolves the text right away through the service context; a null result throws
	 * InvalidParameterException.
	 */
	public TtsToast(boolean hardInterrupt, int prefixSoundId, int resId) {
		this.mPrefixSoundResourceId = prefixSoundId;
		this.mUtterance = TtsService.getContext().getString(resId);
		this.mHardInterrupt = hardInterrupt;
		this.mUserData = null;
		if (this.mUtterance == null) { throw new InvalidParameterException(); };
	}

	public TtsToast(boolean hardInterrupt, int prefixSoundId, int resId, String... params) {
		this.mPrefixSoundResourceId = prefixSoundId;
		// The cast spreads params as the format's arguments instead of passing the array as a
		// single argument; for example a resource "%1$s left" with "3" gives "3 left".
		this.mUtterance = String.format(TtsService.getContext().getString(resId), (Object[])params);
		this.mHardInterrupt = hardInterrupt;
		this.mUserData = null;
		if (this.mUtterance == null) { throw new InvalidParameterException(); };
	}

	public TtsToast(boolean hardInterrupt, int resId, String... params) {
		this(hardInterrupt, 0, resId, params);
	}

	/**
	 * Direct-text form; userData is carried as given for getUserData(), and the prefix sound id is
	 * 0, as in the resource constructors that take none.
	 */
	public TtsToast(boolean hardInterrupt, String utterance, Object userData) {
		this.mPrefixSoundResourceId = 0;
		this.mUtterance = utterance;
		this.mUserData = userData;
		this.mHardInterrupt = hardInterrupt;
		if (this.mUtterance == null) { throw new InvalidParameterException(); };
	}



	// Static helper. Do a simple post.

	public static void post(int resId) { post(new TtsToast(false, resId)); }

	public static void post(int prefixSoundId, int resId) { post(new TtsToast(false, prefixSoundId, resId)); }

	public static void post(final int prefixSoundId, final int resId, String... params) {
		post(new TtsToast(false, prefixSoundId, resId, params));
	}

	public static void post(int resId, String... params) { post(new TtsToast(false, resId, params)); }

	public static void post(String utterance) { post(new TtsToast(false, utterance, null)); }

	public static void post(String utterance, Object userData) { post(new TtsToast(false, utterance, userData)); }

	/**
	 * The callback is attached before posting so it is in place whenever the service releases the
	 * event.
	 */
	public static void post(String utterance, Runnable onDoneCallback) {
		TtsToast message = new TtsToast(false, utterance, null);
		message.setOnDoneCallback(onDoneCallback);
		post(message);
	}

	private static void post(TtsToast event) { TtsService.getTtsService().postToast(event); }




	public static void postInterrupt(int resId) { post(new TtsToast(true, resId)); }

	public static void postInterrupt(int resId, String... params) { post(new TtsToast(true, resId, params)); }

	public static void postInterrupt(String utterance) { post(new TtsToast(true, utterance, null)); }

	public static void postInterrupt(String utterance, Object userData) {
		post(new TtsToast(true, utterance, userData));
	}




	public static void send(int resId) { send(new TtsToast(false, resId)); }

	public static void send(int prefixSoundId, int resId) { send(new TtsToast(false, prefixSoundId, resId)); }

	public static void send(final int prefixSoundId, final int resId, String... params) {
		send(new TtsToast(false, prefixSoundId, resId, params));
	}

	public static void send(int resId, String... params) { send(new TtsToast(false, resId, params)); }
	public static void send(String utterance) { send(new TtsToast(false, utterance, null)); }

	private static void send(final TtsToast event) {
		// Starts with zero permits so acquire() below blocks until release() or the timer thread
		// adds one. The semaphore is assigned before sendToast, so a release during that call
		// still finds it.
		event.semaphore = new Semaphore(0);
		TtsService.getTtsService().sendToast(event);
		// Unblock the caller after ten seconds even if the toast is never released.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try { Thread.sleep(10000); } catch (InterruptedException e) {}
				event.semaphore.release();
			}
		}, TtsToast.class.getSimpleName() + "/EmergencyBreak").start();
		// An interrupt while waiting ends the wait and is ignored. If both release() and the timer
		// fire, the extra permit is never taken.
		try { event.semaphore.acquire(); } catch (InterruptedException e) {}
	}




public static void sendInterrupt(int resId) { send(new TtsToast(true, resId)); }

	public static void sendInterrupt(int resId, String... params) { send(new TtsToast(true, resId, params)); }

	public static void sendInterrupt(String utterance) { send(new TtsToast(true, utterance, null)); }




	// Accessors

	public int getPrefixSoundResourceId() { return mPrefixSoundResourceId; }

	public Object getUserData() { return mUserData; }

	public String getUtterance() { return mUtterance; }

	public boolean playWhenDisabled() { return mPlayWhenDisabled; }




	// Post, send and release the event.

	public void post() { post(this); }

	public void release() {
		if (this.onDoneCallback != null) {
			// Posting to the main looper runs the callback on the UI thread whichever thread calls
			// release().
			new Handler(Looper.getMainLooper()).post(onDoneCallback);
		}

		if (this.semaphore != null) {
			this.semaphore.release();
		}
	}

	public void send() { send(this); }



	// Miscellaneous option setting

	public void setOnDoneCallback(Runnable callback) { this.onDoneCallback = callback; }

	public void setPlayWhenDisabled(boolean playWhenDisabled) { this.mPlayWhenDisabled = playWhenDisabled; };

	@Override
	public String toString() {
		return "Toast: " + mUtterance;
	}

}
