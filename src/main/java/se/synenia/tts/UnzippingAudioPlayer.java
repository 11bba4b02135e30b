/*
 * Plays audio stored inside an archive by extracting each entry to a temporary file once and
 * reusing it. It extracts again when the temp file has gone missing, and reports a failed clip end
 * to the listener when extraction fails.
 */
package se.synenia.tts;

import android.content.Context;
import android.util.Log;

import java.util.Hashtable;

public class UnzippingAudioPlayer extends AudioPlayer {
	private final Hashtable<String, String> mTempFiles = new Hashtable<String, String>();

	public UnzippingAudioPlayer(Context context, FileManager fileManager) {
		super(context, fileManager);
	}

	@Override
	public void play(String zipFilePath, float leftVolume, float rightVolume, boolean loop, ClipEndListener listener) {
		// An empty path returns without calling the listener.
		if (zipFilePath.length() == 0) { return; };
		
		// The cache key is the full path; for example root "/data/r" plus "a/b.ogg" gives
		// "/data/r/a/b.ogg".
		String path = this.getRootPath() + "/" + zipFilePath;
		String tempFilePath = "";

		if (mTempFiles.containsKey(path)) {
			tempFilePath = mTempFiles.get(path);
			if (!this.getFileManager().fileExists(tempFilePath)) {
				mTempFiles.remove(path);
				tempFilePath = "";
			}
		}

		if (tempFilePath.length() == 0) {
			// An empty returned path is treated as a failed extraction.
			tempFilePath = this.getFileManager().extractToTempFile(path);
			if (tempFilePath.length() == 0) {
				Log.e("SyneniaReader", "TtsBase: Failed to extract file from zip: " + zipFilePath);
				if (listener != null) { listener.onClipEnd(false); }
				return;
			}
			mTempFiles.put(path, tempFilePath);
		}
		super.play(tempFilePath, leftVolume, rightVolume, loop, listener);
	}

	@Override
	public void stop() { super.stop(); }

}
