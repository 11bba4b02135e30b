/*
 * Turns hardware media-button presses into a MediaButtonEvent posted with postSticky on the app's
 * EventBus. onCreate builds and activates a media session whose callback posts the event once per
 * key release. onStartCommand passes each incoming intent to MediaButtonReceiver, which sends
 * media-button key events to that session's callback. onDestroy deactivates and releases the
 * session.
 */
package se.synenia.media.reader.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import se.synenia.media.reader.event.MediaButtonEvent;
import se.synenia.media.reader.thread.EventBus;

public class MediaButtonService extends Service {
    private static final String TAG = MediaButtonService.class.getSimpleName();

    private MediaSessionCompat mediaSession;

    @Override public void onCreate() {
        super.onCreate();

        mediaSession = new MediaSessionCompat(getApplicationContext(), TAG);
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                    KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    // Only the key release posts an event, so one press-and-release pair gives one
                    // event, not two.
                    if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
                        EventBus.getDefault().postSticky(new MediaButtonEvent());
                    }
                }
                // Returning true marks the button as handled, so the session's default
                // media-button handling does not run.
                return true;
            }
        });
        // The session must be active to receive media-button events.
        mediaSession.setActive(true);
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The session is null after onDestroy, so a late start command is ignored rather than
        // crashing.
        if (mediaSession != null) {
            MediaButtonReceiver.handleIntent(mediaSession, intent);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override public void onDestroy() {
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            // Cleared so that onStartCommand and a repeated onDestroy skip the released session.
            mediaSession = null;
        }
        super.onDestroy();
    }

}
