/*
 * Reports whether the ConnectivityManager has an active network that is connected; with no active
 * network the result is false.
 */
package util2;

import android.content.Context;
import android.net.ConnectivityManager;

public abstract class NetworkUtils {
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }
}
