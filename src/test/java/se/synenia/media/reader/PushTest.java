/*
 * Tests the Firebase messaging service by building it with Robolectric and calling its callbacks
 * directly. Before each test, the device gets a sticky full, plugged-in battery broadcast and an
 * active cellular network with internet and validated capabilities, so that work scheduled by a
 * silent push can run. message builds a RemoteMessage from alternating key and value strings, and
 * notification reads what the shadow NotificationManager holds for an id. pushMessages checks
 * token registration and a visible notification that opens the launcher. downloadFromSilentPush
 * checks that a silent push downloads an issue and posts a notification that opens the replica
 * reader.
 */
package se.synenia.media.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import se.synenia.media.reader.activity.StartPageActivity;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.replica.ReplicaActivity;
import se.synenia.media.reader.service.ReaderFcmListenerService;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.StorageUtils;

/**
 * The push messages the Firebase service receives; the issue download a silent push
 * schedules with WorkManager.
 */
public class PushTest extends AppTestCase {

    @Before
    public void setUpDevice() {
        Application app = RuntimeEnvironment.getApplication();
        // A charged battery and a working mobile network, for the work's constraints.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 100)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
        // The capabilities are attached to the shadow's active network, which makes the device
        // look online over mobile data.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /**
     * keysAndValues must have an even length, since an odd count throws
     * ArrayIndexOutOfBoundsException at the last key; ("title", "T", "body", "B") puts title=T and
     * body=B.
     */
    private static RemoteMessage message(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Gives the message a send time, as a delivered Firebase message carries one.
        bundle.putLong("google.sent_time", System.currentTimeMillis());
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    private static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when nothing was posted under that id, which the silent-push wait checks
        // for.
        return shadowOf(manager).getNotification(id);
    }

    @Test
    public void pushMessages() {
        ReaderFcmListenerService service = Robolectric.buildService(ReaderFcmListenerService.class).create().get();
        // A new token is reported, and on the first start the device registers for push.
        service.onNewToken("fcm-token-1");
        // Registration is looked up on the server by the device UUID, not by the token.
        idleUntil("the push registration", () -> server.isPushRegistered(SyneniaReaderApplication.getDeviceUuidString()));
        assertEquals("fcm-token-1", Preferences.getFirebaseInstanceId());

        service.onMessageReceived(message("title", "Morning edition", "body", "Today's paper is out."));
        // The visible push is read under id 1, while the silent download's notification is read
        // under id 2.
        Notification shown = notification(1);
        assertEquals("Morning edition", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Today's paper is out.", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(StartPageActivity.class.getName(), opens.getComponent().getClassName());
        // The push_intent extra marks the launcher start as coming from a push.
        assertTrue(opens.hasExtra("push_intent"));
    }

    @Test
    public void downloadFromSilentPush() {
        // The push below is for title 1, listed here for offline download, and mobile data is
        // allowed to match the cellular network set up above.
        Preferences.setDownloadOfflineTitles(Collections.singletonList(1));
        Preferences.setSilentPushUseMobileData(true);
        launch();
        IssueIdentifier issue = new IssueIdentifier(1, 1002);
        ReaderFcmListenerService service = Robolectric.buildService(ReaderFcmListenerService.class).create().get();
        // Every value is a string, ids included; the silent_push key is what sets this apart from
        // the visible message above.
        service.onMessageReceived(message("silent_push", "1", "title_id", "1", "issue_id", "1002"));

        // The download runs as scheduled work, so the test waits until the cache marks the issue
        // as available offline.
        idleUntil("the download", () -> IssueInfoCache.get(issue) != null && IssueInfoCache.get(issue).isAvailableOffline());
        assertTrue(new File(StorageUtils.getIssueDir(issue), "issue.json").exists());
        // Id 2 may hold another notification first, so the wait also needs the finished title, not
        // just a notification.
        idleUntil("the finished notification", () -> notification(2) != null && RuntimeEnvironment.getApplication()
                .getString(R.string.download_finished_title).equals(notification(2).extras.getString(Notification.EXTRA_TITLE)));
        // It opens the issue in the replica reader.
        Intent opens = shadowOf(notification(2).contentIntent).getSavedIntent();
        assertEquals(ReplicaActivity.class.getName(), opens.getComponent().getClassName());
        // A default of 0 makes a missing extra fail the assertion.
        assertEquals(1, opens.getIntExtra("title_id", 0));
        assertEquals(1002, opens.getIntExtra("issue_id", 0));
    }
}
