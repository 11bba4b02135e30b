/*
 * Builds and posts the app's two kinds of notifications, each under one fixed id, so a new one
 * replaces the last of its kind. Download notifications arrive already built from the caller and
 * go to a channel with no sound. Push notifications are built here with title, text, the app icon
 * as large icon, and a tap action that reopens the start page marked as coming from a push; each
 * push also stores its receive time in Preferences. On Android O and later each show method
 * registers its channel before posting.
 */
package se.synenia.media.reader.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.StartPageActivity;
import se.synenia.media.reader.utils.Preferences;

public class NotificationUtils {

    private static final String TAG = NotificationUtils.class.getSimpleName();
    /** Channel for silent background download of issues **/
    public static final String DOWNLOAD_CHANNEL_ID = "from_silent_push";
    /**
     *  ID for silent background download of issues
     */
    private static final int DOWNLOAD_NOTIFICATION_ID = 2;
    /**
     * Used as both the extra's key and its value, so the start page can tell it was opened from a
     * push notification.
     */
    public static final String INTENT_IDENTIFIER_FCM = "push_intent";
    /**
     *  ID for "ordinary" push notifications.
     */
    private static final int PUSH_NOTIFICATION_ID = 1;
    public static final String SHOW_PUSH_NOTIFICATION_CHANNEL_ID = "my_channel_id_01";

    /**
     * Removes whatever notification showDownloadNotification last posted, since both use
     * DOWNLOAD_NOTIFICATION_ID.
     */
    public static void cancelDownloadNotification(@NonNull Context context) {
        NotificationManagerCompat.from(context).cancel(DOWNLOAD_NOTIFICATION_ID);
    }

    /**
     * Draws the drawable at its intrinsic size onto a new ARGB bitmap; createBitmap throws if that
     * size is not positive, which the catch in showPushNotification absorbs.
     */
    private Bitmap getBitmapFromDrawable(@NonNull Drawable drawable) {
        Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // A drawable's bounds start empty, so without this the draw call paints nothing.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bmp;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void registerAutomaticDownloadNotificationChannel(@NonNull Context context) {
        String channelDescription = context.getString(R.string.settings_automatic_downloads);
        NotificationChannel channel = new NotificationChannel(DOWNLOAD_CHANNEL_ID, channelDescription, NotificationManager
            .IMPORTANCE_DEFAULT);
        // No sound and a one-entry vibration pattern of 0 ms for download notifications;
        // re-creating a channel that already exists does not reset these settings.
        channel.setSound(null, null);
        channel.setVibrationPattern(new long[]{0});
        channel.enableVibration(true);
        NotificationManagerCompat.from(context).createNotificationChannel(channel);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void registerPushNotificationChannel(@NonNull Context context) {
        CharSequence name = context.getString(R.string.notification_channel_name);
        String description = context.getString(R.string.notification_channel_decription);
        // High importance lets push notifications show as heads-up alerts.
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel mChannel = new NotificationChannel(SHOW_PUSH_NOTIFICATION_CHANNEL_ID, name, importance);
        mChannel.setDescription(description);
        NotificationManagerCompat.from(context).createNotificationChannel(mChannel);
    }

    public static void showDownloadNotification(Context context, NotificationCompat.Builder notificationBuilder) {
        // Channels exist only from Android O, so the channel id is set only there; on older
        // versions the builder is posted as given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerAutomaticDownloadNotificationChannel(context);
            notificationBuilder.setChannelId(DOWNLOAD_CHANNEL_ID);
        }
        NotificationManagerCompat.from(context).notify(DOWNLOAD_NOTIFICATION_ID, notificationBuilder.build());
    }

    public static void showPushNotification(@NonNull Context context, String title, String message) {
        // Records when the last push was received
        String receivedDate = "Notification " +
          new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
        Preferences.setPushReceived(receivedDate);

        Intent intent = new Intent(context, StartPageActivity.class);
        // If the start page is already on top of the stack, the activities above it close and the
        // existing instance gets this intent instead of a new one being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(INTENT_IDENTIFIER_FCM, INTENT_IDENTIFIER_FCM);

        // FLAG_ONE_SHOT lets the tap action fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, SHOW_PUSH_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification);

        try {
            Bitmap largeNotificationIcon = new NotificationUtils().getNotificationBitmap(context);
            notificationBuilder.setLargeIcon(largeNotificationIcon);
        } catch (Exception e) {
            Log.d(TAG, "Failed to create large notification icon", e);
        }

        notificationBuilder.setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentIntent(pendingIntent);

        // Registered after the builder is filled but before notify, which is where the channel
        // must exist on Android O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerPushNotificationChannel(context);
        }

        NotificationManagerCompat.from(context).notify(PUSH_NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Throws NameNotFoundException if the package has no icon entry; it is an instance method,
     * hence the new NotificationUtils() in showPushNotification.
     */
    public Bitmap getNotificationBitmap(Context context) throws PackageManager.NameNotFoundException {
        return getBitmapFromDrawable(context.getPackageManager().getApplicationIcon(context.getPackageName()));
    }
}
