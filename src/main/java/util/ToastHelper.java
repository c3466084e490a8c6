package util;

import android.app.Activity;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

public abstract class ToastHelper {

    private static Toast toast = null;
    private static View toastView = null;
    private static TextView toastText = null;
    private static Handler mainHandler;

    /**
     * Resizes the last toast shown through showOnMainThread, and does nothing while it has no
     * view. Otherwise the view is widened to 95% of screen width, so 1080 px becomes 1026.
     */
    public static void resizeToast(Activity activity) {
        if (toast == null || toastView == null || toastText == null) {
            return;
        }

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layoutParams.width = (int)(dm.widthPixels * 0.95);
        toastView.setLayoutParams(layoutParams);
        ViewGroup.LayoutParams textLayoutParams = toastText.getLayoutParams();
        // The text's existing params are changed in place, and no setLayoutParams call follows.
        textLayoutParams.width = layoutParams.width;
    }

    /**
     * Posts show() to the handler given to setHandler. The call is silently dropped when no
     * handler is set.
     */
    public static void showOnMainThread(final Toast toastToShow) {
        if (mainHandler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Kept for resizeToast. getView() is null for text toasts on Android 11 and later.
                toast = toastToShow;
                toastView = toastToShow.getView();
                toastText = toastView == null ? null : (TextView) toastView.findViewById(android.R.id.message);
                toastToShow.show();
            }
        });
    }

    public static void setHandler(Handler handler) {
        mainHandler = handler;
    }
}
