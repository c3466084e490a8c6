/*
 * Singleton over the app's Resources, created by init during application start; getInstance throws
 * before that.
 */
package app.viewer;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

public class ResourceReader {
    private static ResourceReader instance;
    private Resources resources;

    private ResourceReader(Context context) {
        this.resources = context.getResources();
    }

    public static ResourceReader getInstance() {
        if (instance == null) {
            throw new IllegalStateException("not initialized.");
        } else {
            return instance;
        }
    }

    public static void init(Context context) {
        instance = new ResourceReader(context);
    }

    public int getIntResource(int id, int defaultValue) {
        String text = this.resources.getString(id);
        // The integer is stored as a string resource: "30" yields 30, empty text yields the
        // default, and non-numeric text makes parseInt throw NumberFormatException.
        return !TextUtils.isEmpty(text) ? Integer.parseInt(text) : defaultValue;
    }

    public String[] getStringArrayResource(int id, String[] defaultValue) {
        String[] list = this.resources.getStringArray(id);
        // The default is used only when getStringArray returns null.
        return list != null ? list : defaultValue;
    }
}
