package se.synenia.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.TtsText;

/**
 * The speech engine of the app behind static calls. Texts and toasts are spoken one at a time in
 * the order given; a text not appended (and a toast that interrupts) takes the place of all that
 * was queued or speaking. The added listeners hear when each text ends.
 */
public class TtsService {
	private static final String TAG = "TtsService";

	/**
	 * Volatile so that threads other than the one calling init see the new instance. Static calls
	 * made before init throw NullPointerException.
	 */
	private static volatile TtsService instance = null;

	private final Context context;
	private final Tts tts;
	/**
	 * Guarded by this. It is set from the engine's init callback.
	 */
	private boolean initialized = false;
	/**
	 * Copy-on-write so that listeners can be added or removed while callbacks iterate without a
	 * lock.
	 */
	private final CopyOnWriteArrayList<TtsTextEndListener> textEndListeners = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<TtsWordPosListener> wordPosListeners = new CopyOnWriteArrayList<>();
	/**
	 * Texts waiting to be spoken, in order. current is the one speaking and is null when idle.
	 * Both are guarded by this.
	 */
	private final LinkedList<Utterance> queue = new LinkedList<>();
	private Utterance current = null;
	/**
	 * Ids start at 1 and only grow. The id ties an end callback to its utterance.
	 */
	private int lastId = 0;

	private static class Utterance {
		final int id;
		final TtsText text;
		/**
		 * Null for a text given to speak.
		 */
		final TtsToast toast;

		Utterance(int id, TtsText text, TtsToast toast) {
			this.id = id;
			this.text = text;
			this.toast = toast;
		}
	}

	private TtsService(Context context, final TextToSpeech.OnInitListener onInitListener) {
		this.context = context;
		this.tts = new TtsStandard(context, status -> {
			synchronized (TtsService.this) {
				// Written under the lock, because enqueue and voices read it under the lock.
				initialized = status == TextToSpeech.SUCCESS;
			}
			// Called after the lock is released, so a listener that blocks does not hold up other
			// calls.
			onInitListener.onInit(status);
		}, message -> Log.d(TAG, message));
		tts.setTextEndListener(this::onTextEnd);
		tts.setWordPosListener(this::onWordPos);
	}

	/**
	 * Starts the engine. onInitListener hears the engine's init status; voices exist only after a
	 * successful init.
	 */
	public static void init(Context context, TextToSpeech.OnInitListener onInitListener) {
		// Each call replaces the instance and its engine. Listeners added before are not carried
		// over.
		instance = new TtsService(context.getApplicationContext(), onInitListener);
	}

	public static Context getContext() { return instance.context; }

	public static TtsService getTtsService() { return instance; }

	public static Voice[] getVoices() { return instance.voices(); }

	public static void setLanguage(Locale locale) { instance.tts.setLanguage(locale); }

	public static void setSpeechRate(float speechRate) { instance.tts.setSpeechRate(speechRate); }

	/**
	 * switched tells the engine that the voice differs from the one used before.
	 */
	public static void setVoice(Voice voice, boolean switched) { instance.tts.setVoice(voice.getName(), switched); }

	/**
	 * Returns the id the text-end listeners get when the text ends.
	 */
	public static int speak(String text, boolean append) { return instance.enqueue(text, append, null); }

	public static void stopPlayback() { instance.stop(); }

	public static void addTextEndListener(TtsTextEndListener listener) { instance.textEndListeners.addIfAbsent(listener); }

	public static void removeTextEndListener(TtsTextEndListener listener) { instance.textEndListeners.remove(listener); }

	public static void addWordPosListener(TtsWordPosListener listener) { instance.wordPosListeners.addIfAbsent(listener); }

	public static void removeWordPosListener(TtsWordPosListener listener) { instance.wordPosListeners.remove(listener); }

	/**
	 * The toast is released once it has been spoken, or dropped unspoken.
	 */
	public void postToast(TtsToast toast) { enqueue(toast.getUtterance(), !toast.mHardInterrupt, toast); }

	/**
	 * As postToast; the sender waits until the toast is released.
	 */
	public void sendToast(TtsToast toast) { postToast(toast); }

	private synchronized Voice[] voices() {
		// Empty before a successful init, since the engine has no voices then.
		if (!initialized) {
			return new Voice[0];
		}
		TtsVoice[] ttsVoices = tts.getVoices();
		Voice[] voices = new Voice[ttsVoices.length];
		for (int i = 0; i < ttsVoices.length; i++) {
			voices[i] = new Voice(ttsVoices[i]);
		}
		return voices;
	}

	private synchronized int enqueue(String text, boolean append, TtsToast toast) {
		// The id is taken even when the text is dropped, so each call returns a distinct id.
		Utterance utterance = new Utterance(++lastId, new TtsText(text), toast);
		if (!append) {
			// Drops and releases everything queued or speaking before this text is added.
			stop();
		}
		// Nothing is spoken before the engine is up, so nothing may wait for it.
		if (!initialized) {
			release(utterance);
			return utterance.id;
		}
		queue.add(utterance);
		// Starts speaking only when idle. Otherwise onTextEnd picks up the next one.
		if (current == null) {
			speakNext();
		}
		return utterance.id;
	}

	private synchronized void stop() {
		for (Utterance utterance : queue) {
			release(utterance);
		}
		queue.clear();
		if (current != null) {
			release(current);
			// Cleared so that a late end callback for the stopped text matches nothing and
			// releases nothing twice.
			current = null;
		}
		// Stops the engine's speech; the engine itself stays.
		tts.shutdown();
	}

	private void speakNext() {
		// An empty queue leaves current null, which marks the engine idle.
		current = queue.poll();
		if (current != null) {
			tts.speak(tts.getTtsString(current.text), current.id);
		}
	}

	/**
	 * Texts carry no toast, so only toasts are released.
	 */
	private static void release(Utterance utterance) {
		if (utterance.toast != null) {
			utterance.toast.release();
		}
	}

	private void onTextEnd(String utterance, int utteranceId, boolean isInterrupted) {
		synchronized (this) {
			// Only the end of the current utterance advances the queue. Ends of stopped ones are
			// ignored.
			if (current != null && current.id == utteranceId) {
				release(current);
				speakNext();
			}
		}
		// Listeners run outside the lock and hear every end the engine reports, stopped texts
		// included.
		for (TtsTextEndListener listener : textEndListeners) {
			listener.onTextEnd(utterance, utteranceId, isInterrupted);
		}
	}

	private void onWordPos(int charStart, int charEnd) {
		TtsText text;
		synchronized (this) {
			if (current == null) {
				return;
			}
			// Copied under the lock, since current may change while the positions are mapped.
			text = current.text;
		}
		// Engine positions refer to the string the engine was given. They are mapped back to
		// positions in the original text.
		int start = tts.toDisplayIndex(text, charStart);
		int end = tts.toDisplayIndex(text, charEnd);
		for (TtsWordPosListener listener : wordPosListeners) {
			listener.onWordPos(start, end);
		}
	}
}
