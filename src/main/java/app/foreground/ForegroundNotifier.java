package app.foreground;

import android.app.Notification;
import android.app.Service;
import android.os.Build;

/**
 * Puts a service in the foreground with its notification. The service type (such as data sync)
 * is passed where the platform takes one (API 29 and later); 0 leaves the type of the manifest.
 */
public abstract class ForegroundNotifier {
    public static void startForeground(Service service, int id, Notification notification, int type) {
        if (type != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(id, notification, type);
        } else {
            service.startForeground(id, notification);
        }
    }
}
