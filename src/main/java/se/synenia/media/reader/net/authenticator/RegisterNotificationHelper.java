/*
 * Registers or unregisters push notifications on a background task through SyneniaContentApi. The
 * outcome is reported as a NotificationStatusChangedEvent on the EventBus. On success an event
 * with the new state is posted, and then the preference is saved. On an exception an event
 * carrying the opposite state is posted and the preference is left alone. If the call returns a
 * result that does not indicate success, nothing is posted and nothing is saved.
 */
package se.synenia.media.reader.net.authenticator;

import android.util.Log;

import se.synenia.media.reader.event.NotificationStatusChangedEvent;
import se.synenia.media.reader.net.SyneniaContentApi;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.Preferences;

public class RegisterNotificationHelper {

    private final String TAG = this.getClass().getSimpleName();

    public static void registerNotification() {
        Dispatch.async.bg(() -> {
            try {
                // The event is posted before the preference is written. A subscriber that reads
                // Preferences right away may still see the old value.
                if (SyneniaContentApi.registerPush().indicatesSuccess()) {
                    EventBus.getDefault().post(new NotificationStatusChangedEvent(true, false));
                    Preferences.setNotificationsActivated(true);
                }
            } catch (Exception e) {
                Log.d("Register Push", "Could not register push", e);
                // After a failed registration the posted state is false, meaning not activated.
                // The second event argument is false on every path in this class.
                EventBus.getDefault().post(new NotificationStatusChangedEvent(false, false));
            }
        });
    }

    public static void unRegisterNotification() {
        Dispatch.async.bg(() -> {
            try {
                // This mirrors registerNotification with the states reversed: success posts false
                // and stores false.
                if (SyneniaContentApi.unregisterPush().indicatesSuccess()) {
                    EventBus.getDefault().post(new NotificationStatusChangedEvent(false, false));
                    Preferences.setNotificationsActivated(false);
                }
            } catch (Exception e) {
                Log.d("Unregister push", "Could not unregister push", e);
                // After a failed unregistration the posted state is true, meaning still activated.
                EventBus.getDefault().post(new NotificationStatusChangedEvent(true, false));
            }
        });
    }
}
