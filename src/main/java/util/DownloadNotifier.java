/*
 * Builds the notifications and channels used while downloading and moving content, and asks for
 * the notification permission. One stored context serves every call. The download notification
 * opens DLSTDownloadManagerActivity when tapped. The move notification has no tap action. On
 * Android 8.0 and later, a notification is only shown once its channel exists, so
 * createDownloadChannel or deleteLegacyMoveChannels must have run first.
 * requestNotificationPermission additionally needs the context to be an Activity.
 */
package util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.ixtezo.dlsiteviewer.R;
import com.ixtezo.dlsiteviewer.activity.DLSTDownloadManagerActivity;

public class DownloadNotifier {

    /**
     * Used for strings, resources and system services, and cast to Activity when requesting
     * permission.
     */
    private Context context;

    public DownloadNotifier(Context context) {
        this.context = context;
    }

    public Notification buildDownloadNotification(String text) {
        String title = this.context.getString(R.string.dlst_download_notification_title);
        Intent intent = new Intent(this.context, DLSTDownloadManagerActivity.class);
        // The fixed request code 1 with FLAG_UPDATE_CURRENT means every call reuses one
        // PendingIntent and updates it in place. Android 12 and later require a mutability flag
        // such as FLAG_IMMUTABLE.
        PendingIntent pending = PendingIntent.getActivity(
            this.context, 1, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, "DownloadContentsChannel")
            .setSmallIcon(R.drawable.bookmark_default_icon)
            .setColor(this.context.getResources().getColor(R.color.colorWhite))
            .setContentTitle(title)
            .setContentIntent(pending);
        // With null text, the notification shows only its title.
        if (text != null) {
            builder.setContentText(text);
        }
        return builder.build();
    }

    public void createDownloadChannel() {
        NotificationManager manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns early when the channel already exists, so repeated calls leave it unchanged. Low
        // importance means the notification makes no sound.
        if (manager.getNotificationChannel("DownloadContentsChannel") != null) {
            return;
        }
        String name = this.context.getResources().getString(R.string.dlst_notification_channel_download_contents);
        NotificationChannel channel = new NotificationChannel("DownloadContentsChannel", name, NotificationManager.IMPORTANCE_LOW);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(channel);
    }

    public Notification buildMoveNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, "MoveContentsChannel2")
            .setSmallIcon(R.drawable.bookmark_default_icon)
            .setColor(this.context.getResources().getColor(R.color.colorWhite))
            .setContentTitle(this.context.getString(R.string.dlst_move_notification_title))
            .setContentText("");
        return builder.build();
    }

    /**
     * Besides removing the old "MoveContentsChannel", this also creates "MoveContentsChannel2" at
     * high importance when it is missing.
     */
    public void deleteLegacyMoveChannels() {
        NotificationManager manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager.getNotificationChannel("MoveContentsChannel") != null) {
            manager.deleteNotificationChannel("MoveContentsChannel");
        }
        if (manager.getNotificationChannel("MoveContentsChannel2") != null) {
            return;
        }
        String name = this.context.getResources().getString(R.string.dlst_notification_channel_move_contents);
        NotificationChannel channel = new NotificationChannel("MoveContentsChannel2", name, NotificationManager.IMPORTANCE_HIGH);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(channel);
    }

    /**
     * Returns true only when a permission dialog was actually requested. The result then arrives
     * at the activity under requestCode. It returns false below Android 13, where no runtime
     * request exists, when the permission is already granted, and when a rationale should be shown
     * first; that last case is left to the caller.
     */
    public boolean requestNotificationPermission(int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return false;
        }
        // This cast fails unless the context is an Activity, and it is reached only on Android 13
        // and later.
        Activity activity = (Activity) this.context;
        int permission = ContextCompat.checkSelfPermission(this.context, "android.permission.POST_NOTIFICATIONS");
        if (permission == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.POST_NOTIFICATIONS")) {
            return false;
        }
        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.POST_NOTIFICATIONS"}, requestCode);
        return true;
    }
}
