package util2;

import android.app.Activity;
import android.content.Context;

public abstract class OrientationUtils {
    public static boolean isLandscape(Context context) {
        // 2 is Configuration.ORIENTATION_LANDSCAPE.
        return context.getResources().getConfiguration().orientation == 2;
    }

    public static void setLandscape(Activity activity) {
        // 0, 1 and -1 are the ActivityInfo constants for landscape, portrait and unspecified.
        activity.setRequestedOrientation(0);
    }

    public static void setPortrait(Activity activity) {
        activity.setRequestedOrientation(1);
    }

    public static void setUnspecified(Activity activity) {
        activity.setRequestedOrientation(-1);
    }
}
