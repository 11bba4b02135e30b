/*
 * Wraps the platform TextToSpeech engine behind the Tts interface, exposed as a single voice.
 * speak() tags each utterance with its request id as the utterance id and records the text. The
 * engine's progress callbacks parse that id back, look up the text and hand start and end events
 * to the registered listeners on new threads. mSpeaking is set by speak() and cleared when the
 * latest utterance completes or by shutdown(). speak() does nothing until the init callback has
 * reported success.
 */
package se.synenia.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import unnamed.TtsText;

public class TtsStandard implements Tts {
	public static final String ID = "tts_standard";

	private final Logger logger;
	/**
	 * Reused for every speak(); each call overwrites the utterance id entry before passing the map
	 * to the engine.
	 */
	private final HashMap<String, String> mParams = new HashMap<>();
	private final TextToSpeech currentTts; // Expect a latecomer
	private final Voice[] voices;
	private final SparseArray<String> utterances = new SparseArray<>(); // requestId -> utterance
	/**
	 * Done, both error forms and stop all go through onUtteranceCompleted, so end listeners are
	 * notified the same way whether an utterance finished, failed or was cut off by the flush in
	 * speak().
	 */
	private final UtteranceProgressListener progressListener = new UtteranceProgressListener() {
		@Override
		public void onDone(String utteranceId) { onUtteranceCompleted(utteranceId); }
		@Override
		public void onError(String utteranceId) {
			Log.e("TTS", "Error! " + utteranceId);
			onUtteranceCompleted(utteranceId);
		}
		@Override
		public void onError(String utteranceId, int errorCode) {
			Log.e("TTS", "Error " + errorCode + ": " + utteranceId);
			onUtteranceCompleted(utteranceId);
		}
		@Override
		public void onStart(String utteranceId) { onUtteranceStarted(utteranceId); }
		@Override
		public void onStop(String utteranceId, boolean interrupted) { onUtteranceCompleted(utteranceId); };
	};
	/**
	 * Id of the most recent speak(), volatile because it is written in speak() and read in engine
	 * callbacks. It lets completion of an older utterance leave mSpeaking alone: after speak ids 5
	 * then 6, a callback for "5" keeps mSpeaking true until "6" completes.
	 */
	private volatile String mCurrentUtteranceId = null;

	/**
	 * Set only when the init callback reports success; speak() and shutdown() check it.
	 */
	private boolean mInitialized = false;
	private boolean mSpeaking = false;
	private TtsTextStartListener textStartListener = null;
	private TtsTextEndListener textEndListener = null;

	public TtsStandard(Context context, final TextToSpeech.OnInitListener ttsOnInitExternalListener, Logger logger) {
		this.logger = logger;

		this.currentTts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(final int status) {
				// The callback may arrive before the constructor has assigned currentTts, so the
				// field is read once into a local and null-checked.
				TextToSpeech tts = currentTts;
				if (status != TextToSpeech.SUCCESS) {
					if (tts != null) {
						currentTts.shutdown();
					}
				} else {
					if (tts != null) {
						tts.setOnUtteranceProgressListener(progressListener);
					}

					mInitialized = true;

				}
				// The external listener is told the status on both success and failure.
				ttsOnInitExternalListener.onInit(status);
			}
		});
		// Registered again here so the listener is attached even when onInit ran while currentTts
		// was still null.
		currentTts.setOnUtteranceProgressListener(progressListener);
		// One voice is exposed, wrapping this same engine.
		this.voices = new Voice[] { new Voice(this, currentTts) };
	}

	/**
	 * Parses the id back to the request id that speak() stored. The end listener gets the recorded
	 * text, the id, and a flag that is true when no text was found or it was empty; then the entry
	 * is dropped. The listener runs on a new thread so the engine callback is not held up.
	 */
	private void onUtteranceCompleted(String idString) {
		logger.log("Utterance completed: " + idString);

		final TtsTextEndListener listener = textEndListener;
		if (listener != null) {
			final int requestId = Integer.valueOf(idString);
			final String utterance = utterances.get(requestId, "");
			utterances.remove(requestId);
			new Thread(new Runnable() {
				@Override
				public void run() { listener.onTextEnd(utterance, requestId, utterance.isEmpty()); }
			}).start();
		}

		// Only completion of the latest request clears mSpeaking.
		if (idString != null && idString.equals(mCurrentUtteranceId)) {
			mSpeaking = false;
		}
	}

	/**
	 * Same lookup as on completion, but the entry is kept so the end event can still find the
	 * text.
	 */
	private void onUtteranceStarted(String idString) {
		logger.log("Utterance started: " + idString);

		final TtsTextStartListener listener = textStartListener;
		if (listener != null) {
			final int requestId = Integer.valueOf(idString);;
			final String utterance = utterances.get(requestId, "");
			new Thread(new Runnable() {
				@Override
				public void run() { listener.onTextStart(utterance, requestId); }
			}).start();
		}
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public String getTtsString(TtsText text) {
		return text.getTtsString();
	}

	@Override
	public TtsVoice[] getVoices() { return voices; }

	@Override
	public boolean isSpeaking() { return mSpeaking; }

	@Override
	public void setLanguage(Locale locale) { currentTts.setLanguage(locale); }

	@Override
	public void setPitch(float pitch) { currentTts.setPitch(pitch); }

	@Override
	public void setSpeechRate(float speechRate) { currentTts.setSpeechRate(speechRate); }

	@Override
	public void setTextEndListener(TtsTextEndListener listener) {
		textEndListener = listener;
	}

	@Override
	public void setTextStartListener(TtsTextStartListener listener) {
		textStartListener = listener;
	}

	/**
	 * Only announces the choice through a toast, and only when switched is true.
	 */
	@Override
	public void setVoice(String voiceName, boolean switched) {
		if (switched) {
			TtsToast.post(R.string.notification_standard_voice_chosen);
		}
	}

	// This method currently unsupported.
	@Override
	public void setWordPosListener(TtsWordPosListener listener) {}

	/**
	 * Stops speech only once the engine is initialized and logs any exception from stop();
	 * mSpeaking is cleared either way.
	 */
	@Override
	public void shutdown() {
		if (mInitialized) {
			try {
				currentTts.stop();
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), Log.getStackTraceString(e));
			}
		}

		mSpeaking = false;
	}

	@Override
	public synchronized void speak(String utterance, int requestId) {
		logger.log("Speak " + requestId + ": " + utterance);

		if (!mInitialized) {
			logger.log("ERR. Not initialized.");
			return;
		}

		mSpeaking = true;
		// Set before stop() so a stop callback for the previous id cannot clear mSpeaking for this
		// request.
		mCurrentUtteranceId = String.valueOf(requestId);
		mParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(requestId));
		try {
			// Recorded before speaking so the start callback can already find the text.
			utterances.put(requestId, utterance);
			currentTts.stop();
			currentTts.speak(utterance, TextToSpeech.QUEUE_FLUSH, mParams);
		} catch (Exception ex) {
			logger.log(Log.getStackTraceString(ex));
			Log.e(getClass().getSimpleName(), Log.getStackTraceString(ex));
		}
	}

	@Override
	public int toDisplayIndex(TtsText text, int ttsIndex) { return text.toDisplayIndex(ttsIndex); }



	public static class Voice implements TtsVoice {
		private final TtsStandard mTtsWrapper;
		private final TextToSpeech mTts;
		private final String mName;

		public Voice(TtsStandard ttsWrapper, TextToSpeech tts) {
			this.mTtsWrapper = ttsWrapper;
			this.mTts = tts;
			this.mName = queryName();
		}

		/**
		 * Returns the label of the engine whose package name matches the default engine; for
		 * example a default "org.sample.tts" listed with label "Sample" gives "Sample". If none
		 * matches, the result is "Standard".
		 */
		private String queryName() {
			String defaultEngineName = mTts.getDefaultEngine();
			List<TextToSpeech.EngineInfo> list = mTts.getEngines();
			for (TextToSpeech.EngineInfo engine: list) {
				if (engine.name.equals(defaultEngineName)) return engine.label;
			}
			return "Standard";
		}

		/**
		 * Voices compare and hash by display name only, so two instances with the same label are
		 * equal.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) { return true; }
			if (!(o instanceof Voice)) { return false; }

			Voice voice = (Voice) o;
			return this.getName().equals(voice.getName());
		}

		@Override
		public Locale getLanguage() { return mTts.getLanguage(); }

		@Override
		public String getName() { return mName; }

		@Override
		public Tts getTts() { return mTtsWrapper; }

		@Override
		public int hashCode() { return this.getName().hashCode(); }

		/**
		 * Gives the default engine's package name, not the display name from getName().
		 */
		@Override
		public String toString() { return mTts.getDefaultEngine(); }
	}

}
