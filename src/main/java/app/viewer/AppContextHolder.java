package app.viewer;

import android.content.Context;

/**
 * The application context, set by {@link BaseViewerApplication} once its set-up is done; null
 * until then.
 */
public final class AppContextHolder {
    public static Context appContext;

    private AppContextHolder() {
    }
}
