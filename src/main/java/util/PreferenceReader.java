/*
 * Reads user settings from the default SharedPreferences. Each key and its default are resolved
 * from string resources on every call, and nothing is cached, so changes show up immediately.
 * Boolean defaults differ: option A and auto-flip default to false, options B and C to true.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixtezo.dlsiteviewer.R;

public abstract class PreferenceReader {

    /**
     * Uses the passed context rather than the application context, but both resolve to the same
     * default preferences file.
     */
    public static String getSavePath(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.preference_downloads_key);
        String defaultValue = context.getString(R.string.default_save_path);
        return prefs.getString(key, defaultValue);
    }

    /**
     * The size is stored as a string and parsed on each call, so "500" gives 500L. A non-numeric
     * stored value makes Long.parseLong throw NumberFormatException.
     */
    public static long getMaxSizeSetting(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String key = context.getString(R.string.preference_contents_size_key);
        String defaultSize = context.getString(R.string.preference_contents_size_default);
        String sizeValue = prefs.getString(key, defaultSize);
        return Long.parseLong(sizeValue);
    }

    public static String getStorageFolderPref(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String key = context.getString(R.string.preference_storage_folder_key);
        String defaultValue = context.getString(R.string.preference_storage_folder_default);
        return prefs.getString(key, defaultValue);
    }

    public static boolean isOptionA(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String key = context.getString(R.string.preference_option_a_key);
        return prefs.getBoolean(key, false);
    }

    /**
     * Defaults to true when the key is unset.
     */
    public static boolean isOptionB(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String key = context.getString(R.string.preference_option_b_key);
        return prefs.getBoolean(key, true);
    }

    /**
     * Defaults to true when the key is unset.
     */
    public static boolean isOptionC(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String key = context.getString(R.string.preference_option_c_key);
        return prefs.getBoolean(key, true);
    }

    /** Auto-flip keeps on from the other end after the last page (a loop); off when unset. */
    public static boolean isAutoFlipKeepOn(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String key = context.getString(R.string.autoFlip_keepon_setting);
        return prefs.getBoolean(key, false);
    }
}
