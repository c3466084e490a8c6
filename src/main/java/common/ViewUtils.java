package common;

import android.view.View;
import android.view.ViewParent;

/**
 * Helpers for view trees.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * The view itself or its nearest enclosing view of the given class; null when there is none.
     */
    public static <T extends View> T findAncestor(View view, Class<T> type) {
        View current = view;
        while (current != null) {
            if (type.isInstance(current)) {
                return type.cast(current);
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return null;
    }
}
