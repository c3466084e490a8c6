package compat;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Builds the Handlers of the app and the SDK: a plain one on a looper, or an asynchronous one
 * whose messages are not held back by the looper's sync barriers.
 */
public final class HandlerFactory {
    private HandlerFactory() {
    }

    public static Handler create(Looper looper) {
        return new Handler(looper);
    }

    public static Handler createAsync(Looper looper) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Handler.createAsync(looper);
        }
        return new Handler(looper);
    }
}
