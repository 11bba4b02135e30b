package se.synenia.tts;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

public class AudioPlayer {
	private final Context mContext;
	
	private final ReentrantLock mLock = new ReentrantLock();
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	private Timer mMediaPlayerTimer = new Timer("MediaPlayerTimer");
	private StopAudioTask mStopAudioTask = null;
	private boolean mStopped = true;
	private String mRootPath = "";
	private final FileManager mFileManager;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public static class StopAudioTask extends TimerTask {
		private boolean recursionGuard = false;
		
		public final AudioPlayer mAudioPlayer;
	    public final Semaphore mSemaphore;
	    public final ClipEndListener mClipEndListener;
		
		public StopAudioTask(AudioPlayer audioPlayer, Semaphore semaphore, 
				ClipEndListener clipEndListener) {
			mAudioPlayer = audioPlayer;
			mSemaphore = semaphore;
			mClipEndListener = clipEndListener;
		}
		
		/**
		 * Executed on stop or cancel.
		 */
		private void execute(boolean cancelled) {
			// The semaphore is null when the caller does not wait.
			if (mSemaphore != null)
				mSemaphore.release();
			if (mClipEndListener != null) {
				mClipEndListener.onClipEnd(cancelled);
			}
		}
		
		/**
		 * Releases a waiting caller and notifies the listener that the clip was cancelled.
		 */
	    @Override
	    public boolean cancel() {
		    // The guard stops cancel from re-entering when run calls stop, which reaches stopTimer
		    // and this cancel on the same task. Without it, the listener would be notified twice.
		    if (recursionGuard)
		    	return true;
		    try {
		    	recursionGuard = true;
		        execute(true);
		        
		        return true;
		    } finally {
		    	recursionGuard = false;
		    }
	    }
	    
	    /**
		 * Stop playing. Called by the timer thread.
		 */
	    @Override
	    public void run() {
	    	// run calls mAudioPlayer.stop, and that path cancels this same task. The guard turns
	    	// the nested cancel into a no-op, so only execute(false) reports the end.
	    	if (recursionGuard)
	    		return;
	    	try {
	    		recursionGuard = true;
			    mAudioPlayer.stop();
	
	            execute(false);
	    	} finally {
	    		recursionGuard = false;
	    	}
	    }
	}
	
	public interface SetDataSourceMethod {
		void setDataSource(MediaPlayer mediaPlayer) throws IOException;
	}
	
	public static class SetDataSourceByPath implements SetDataSourceMethod {
		private String mPath;
		
		public SetDataSourceByPath(String path) {
			mPath = path;
		}

		public void setDataSource(MediaPlayer mediaPlayer) throws IOException {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(mPath);
				mediaPlayer.setDataSource(fis.getFD());
			} finally {
				if (fis != null)
					fis.close();
			}
		}
	}
	
	public static class SetDataSourceByResourceId implements SetDataSourceMethod {
		private Context mContext;
		private int mResourceId;
		
		public SetDataSourceByResourceId(Context context, int resourceId) {
			mContext = context;
			mResourceId = resourceId;
		}

		public void setDataSource(MediaPlayer mediaPlayer) throws IOException {
			AssetFileDescriptor fd = null;
			try {
				fd = mContext.getResources().openRawResourceFd(mResourceId);
				mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), 
						fd.getDeclaredLength());
			} finally {
				if (fd != null)
					fd.close();
			}
		}
	}

	private void play(float start, float end, Semaphore semaphore, 
    		final ClipEndListener clipEndListener, SetDataSourceMethod setDataSourceMethod) {
		mLock.lock();
		try {
			int duration;
			boolean playStarted = false;
			// Each attempt gets up to three tries. A failed try resets the player before the next
			// one, and if all three fail the method returns with no timer scheduled, so a waiting
			// caller is released directly.
			for (int playCount = 0; !playStarted && playCount < 3; playCount++) {
				try {
					mStopped = false;
					mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mMediaPlayer.setLooping(false);
					setDataSourceMethod.setDataSource(mMediaPlayer);
					mMediaPlayer.prepare();
					mMediaPlayer.seekTo((int)(start * 1000.0));
					// A pending stop task from an earlier clip is cancelled here, and its
					// semaphore and listener are released with cancelled=true before the new task
					// is scheduled.
					if (mStopAudioTask != null) {
						stopTimer();
					}

					duration = mMediaPlayer.getDuration();
					// When end is not greater than start, the whole media duration is used
					// instead, so play(0, -1, ...) plays the full clip. Otherwise 1.5 to 4.0
					// seconds gives a 2500 ms timer.
					if (end > start) {
						duration = (int)((end - start) * 1000.0);
					}

					// The timer schedules the stop task before playback starts, so the clip length
					// is measured from scheduling rather than from the actual audio start.
					mStopAudioTask = new StopAudioTask(this, semaphore, clipEndListener);
			    	mMediaPlayerTimer.schedule(mStopAudioTask, duration);

					mMediaPlayer.start();
					playStarted = true;
				} catch (Exception e) {
					String message = e.getMessage() == null ? "" : e.getMessage();
					Log.e("SyneniaReader", "AudioPlayer, Try: " + String.valueOf(playCount + 1) + ", " + message);
			        // Reset returns the player to its idle state so the data source can be set
			        // again on the next try.
			        try {
			        	mMediaPlayer.reset();	
			        } catch (Exception e1) {
			        	try {
			        		mMediaPlayer.prepare();
			        	} catch (IOException e2) {
						}
			        }
				}
			}
			if (!playStarted && semaphore != null)
				semaphore.release();
		} finally {
			mLock.unlock();
		}
    }
	
	public AudioPlayer(final Context context, FileManager fileManager) {
		mContext = context;
		mFileManager = fileManager;
	}
	
	public AudioPlayer(final Context context) {
		mContext = context;
		mFileManager = new FileManager() {
			public String extractToTempFile(String path) {
				return path;
			}

			public boolean fileExists(String path) {
				return new File(path).exists();
			}
		};
	}
	
	/**
	 * Timer.cancel does not cancel a task that has already been scheduled, so the task is
	 * cancelled explicitly here to release any waiter. A fresh Timer is created because a
	 * cancelled Timer cannot accept new tasks.
	 */
	private void stopTimer() {
		mMediaPlayerTimer.cancel();
    	mMediaPlayerTimer.purge();
    	mMediaPlayerTimer = new Timer("MediaPlayerTimer");
    	
		if (mStopAudioTask != null) {
			mStopAudioTask.cancel();
			mStopAudioTask = null;
		}
	}
	
	public FileManager getFileManager() {
		return mFileManager;
	}
	
	public String getRootPath() {
		return mRootPath;
	}
	
	/**
	 * Plays the raw resource with start & end-positions 0 & -1, i.e. the entire clip.
	 */
	public void play(int audioResId, boolean wait) {
    	Semaphore semaphore = null;
    	if (wait)
    		semaphore = new Semaphore(0);

		mLock.lock();
		try {
			play(0, -1, semaphore, null, new SetDataSourceByResourceId(mContext, audioResId));
		} finally {
			mLock.unlock();
		}
		
		// Waiting happens after the lock is released. The timer thread's run needs the lock inside
		// stop, so holding it here would deadlock.
		if (wait)
			semaphore.acquireUninterruptibly();
	}
	
	/**
	 * Plays the specified clip of the audio clip located on the specified path. The clip is specified by the arguments start and end which are 
	 * given in seconds. If end is not greater than start, the clip is played from start to its end.
	 * @param path
	 * @param start
	 * @param end
	 */
    public void play(String path, float start, float end, boolean wait, ClipEndListener clipEndListener) {
    	Semaphore semaphore = null;
    	if (wait) {
    		semaphore = new Semaphore(0);
    	}
    	
    	/*
    	 * Plays through a standard FileInputStream.
    	 * First check if the path exists as given, otherwise we assume it is a relative path
    	 * (built using the root path)
    	 */
		mLock.lock();
		try {
			play(
				start,
				end,
				semaphore, 
				clipEndListener, 
				(mFileManager.fileExists(path) ? 
					new SetDataSourceByPath(path) :
					new SetDataSourceByPath(mRootPath + "/" + path)));
		} finally {
			mLock.unlock();
		}
		
		if (wait)
			semaphore.acquireUninterruptibly();
    }
    
    public void setRootPath(String rootPath) {
		mRootPath = rootPath;
	}
    
    public void stop() {
    	mLock.lock();
		try {
	    	try {
	    		stopTimer();

				// The player is stopped only if a clip was started since the last stop. Calling
				// MediaPlayer.stop in the idle state throws, and that exception is handled by the
				// reset below.
				if (!mStopped) {
					mStopped = true;
			    	mMediaPlayer.stop();
			    	mMediaPlayer.reset();		
				}
	    	} catch (Exception e) {
	    		mMediaPlayer.reset();
	    	}
		} finally {
			mLock.unlock();
		}
    }
    
    public interface ClipEndListener {
    	void onClipEnd(boolean stopped);
    }
}
