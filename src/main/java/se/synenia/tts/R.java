package se.synenia.tts;

public final class R {
	private R() {
		// Empty
	}

	public static final class raw {
		private raw() {
			// empty private constructor
		}

		public static final int talsyntessaknas = 2131886108;
	}

	public static final class string {
		private string() {
			// empty private constructor
		}

		public static final int notification_standard_voice_chosen = 2131951914;
		public static final int standard_voice_name = 2131951997;
		public static final int tts_missing = 2131952091;
	}
}
