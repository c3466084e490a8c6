package navigation;

import android.app.Activity;

import androidx.core.app.NavUtils;

/**
 * Up navigation of a screen: back to the parent activity that the manifest names, else the
 * screen closes and the one below it shows again.
 */
public final class NavigationHelper {

	private NavigationHelper() {
	}

	public static void navigateUp(Activity activity) {
		if (NavUtils.getParentActivityName(activity) != null) {
			NavUtils.navigateUpFromSameTask(activity);
		} else {
			activity.finish();
		}
	}
}
