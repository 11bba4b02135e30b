package se.synenia.media.reader.service;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import se.synenia.media.reader.issuemanager.SyneniaIssueManager;
import se.synenia.media.reader.net.ApiEmptyResponse;
import se.synenia.media.reader.net.SyneniaContentApi;
import se.synenia.media.reader.net.authenticator.RegisterNotificationHelper;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.utils.Preferences;

/**
 * Routes incoming FCM data messages either to a background issue download or to a visible
 * notification, and reports refreshed tokens.
 */
public class ReaderFcmListenerService extends FirebaseMessagingService {
    private static final String TAG = ReaderFcmListenerService.class.getSimpleName();

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {

        String info = remoteMessage.getData().get("title");
        String body =  remoteMessage.getData().get("body");
        // The mere presence of the "silent_push" key selects a download, whatever its value; title
        // and body are then ignored.
        if (remoteMessage.getData().get("silent_push") != null) {
            handleDownloadPush(remoteMessage);
        } else {
            handleNotification(info, body);
        }
    }


    /**
     * Called from {@link ReaderFcmListenerService} when a push message
     * to download an issue is received. (The title_id & issue_id will be
     * present in the data attribute in the push message).
     */
  private void handleDownloadPush(RemoteMessage remoteMessage) {
        String titleId = remoteMessage.getData().get("title_id");
        String issueId = remoteMessage.getData().get("issue_id");
        long pushTimestamp = remoteMessage.getSentTime();
        // A silent push missing either id is dropped without any notification.
        if (titleId != null && issueId != null) {
            SyneniaIssueManager issueManager = SyneniaIssueManager.getInstance();
            issueManager.startDownloadIssueJob(this, titleId, issueId, pushTimestamp);
        }
    }


    /**
     * Called from {@link ReaderFcmListenerService} when push message is received.
     * A notification is shown.
     *
     * @param info The title for the notification.
     * @param body The message inside the notification.
     */
    private void handleNotification(String info, String body) {
        NotificationUtils.showPushNotification(this, info, body);
    }

    @Override public void onNewToken(String token) {
        super.onNewToken(token);
        // The token is stored and reported off the main thread because sendReport is a network
        // call.
        Dispatch.async.bg(() -> {
            try {
                Preferences.setFirebaseInstanceId(token);
                ApiEmptyResponse response = SyneniaContentApi.sendReport(token);
                // Notification registration happens only on a first app start and only after the
                // server accepted the token report.
                if (!Preferences.hasAppStartedBefore() && response.indicatesSuccess()) {
                  RegisterNotificationHelper.registerNotification();
                }
            } catch (Exception e) {
                Log.d(TAG, "Could not get report", e);
            }
        });
    }
}
