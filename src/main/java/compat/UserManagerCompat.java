/*
 * Reports whether the current user is unlocked by asking the UserManager system service; the
 * public method only delegates to the nested class that holds the platform call.
 */
package compat;

import android.content.Context;
import android.os.UserManager;

public abstract class UserManagerCompat {
    public static boolean isUserUnlocked2(Context context) {
        return UserManagerApi24.isUserUnlocked3(context);
    }

    static abstract class UserManagerApi24 {

        static boolean isUserUnlocked3(Context context) {
            return context.getSystemService(UserManager.class).isUserUnlocked();
        }
    }
}
