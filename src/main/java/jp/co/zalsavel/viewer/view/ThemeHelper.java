/*
 * Reads display preferences from default shared preferences and applies them to an activity.
 * applyTheme locks or frees the screen orientation according to the stored theme value.
 * applyBackground sets the window background color according to the library view mode.
 */
package jp.co.zalsavel.viewer.view;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.co.zalsavel.viewer.R;
import util2.OrientationUtils;

public abstract class ThemeHelper {
    public static void applyTheme(Activity activity) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        // テーマを反映する
        String theme = sp.getString(activity.getString(R.string.preferences_theme), activity.getString(R.string.preferences_theme_default));
        // The stored value is compared with resource strings. Any value other than the two forced
        // ones, including the default, leaves orientation unspecified.
        if(theme.equals(activity.getString(R.string.theme_portrait))) { // 強制的に縦表示
            OrientationUtils.setPortrait(activity);
        } else if(theme.equals(activity.getString(R.string.theme_lanscape))) { // 強制的に横表示
            OrientationUtils.setLandscape(activity);
        } else { // テーマを指定しない
            OrientationUtils.setUnspecified(activity);
        }
    }

    /**
     * The library view mode also sets the screen's background: a wood tone for the rack, plain
     * for the list.
     */
    public static void applyBackground(Activity activity) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        String mode = sp.getString(activity.getString(R.string.libraryview_viewmode_key), activity.getString(R.string.viewmode_default_library));
        // Any view mode other than the rack value, including an unknown one, gives the list
        // background.
        boolean rack = mode.equals(activity.getString(R.string.viewmode_value_rack));
        activity.getWindow().setBackgroundDrawableResource(rack ? R.color.background_rack : R.color.background_list);
    }
}
