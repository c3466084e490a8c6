package app.local;

import android.content.Context;
import android.preference.PreferenceManager;

import com.ixtezo.dlsiteviewer.R;

/**
 * The app's local settings store: fills in the default value of every setting on the first start,
 * so the screens read the same values the settings screen shows.
 */
public final class AppStorage {
    private AppStorage() {
    }

    public static void init(Context context) {
        PreferenceManager.setDefaultValues(context, R.xml.settings, false);
    }
}
