package se.synenia.tts;

/**
 * A voice the app offers: one voice of a speech engine.
 */
public class Voice {
	private final TtsVoice ttsVoice;

	public Voice(TtsVoice ttsVoice) {
		this.ttsVoice = ttsVoice;
	}

	public String getName() { return ttsVoice.getName(); }

	/**
	 * True for a voice of the device's own speech engine.
	 */
	public boolean isSystemVoice() { return TtsStandard.ID.equals(ttsVoice.getTts().getId()); }

	/**
	 * Equal when both wrap equal engine voices. hashCode follows the same engine voice.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) { return true; }
		if (!(o instanceof Voice)) { return false; }
		return ttsVoice.equals(((Voice) o).ttsVoice);
	}

	@Override
	public int hashCode() { return ttsVoice.hashCode(); }
}
